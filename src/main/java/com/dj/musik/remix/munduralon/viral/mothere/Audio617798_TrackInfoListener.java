package com.dj.musik.remix.munduralon.viral.mothere;

// Shows the track info once it has loaded
final class Audio617798_TrackInfoListener implements HttpInfoTask.TrackLoadListener {
	
	final AudioItem item;
	final Audio617798 outer;
	
	Audio617798_TrackInfoListener(Audio617798 audio617798, AudioItem item) {
		this.outer = audio617798;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onInfoError(String html, int responseCode) {
		// Only codes -3 and -1 keep the returned HTML on the activity; other errors are dropped.
		switch (responseCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
		
	}
	
}
