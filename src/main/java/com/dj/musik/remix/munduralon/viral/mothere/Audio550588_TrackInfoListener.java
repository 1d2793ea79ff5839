package com.dj.musik.remix.munduralon.viral.mothere;

// Shows the track info once it has loaded
final class Audio550588_TrackInfoListener implements HttpInfoTask.TrackLoadListener {
	
	final AudioItem item;
	final Audio550588 outer;
	
	Audio550588_TrackInfoListener(Audio550588 audio550588, AudioItem item) {
		this.outer = audio550588;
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
