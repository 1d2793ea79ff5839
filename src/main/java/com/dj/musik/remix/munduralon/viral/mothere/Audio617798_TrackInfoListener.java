package com.dj.musik.remix.munduralon.viral.mothere;

// Shows the track info once it has loaded
final class Audio617798_TrackInfoListener implements HttpInfoTask.TrackLoadListener {
	
	final AudioItem item;
	final Audio617798 activity;
	
	Audio617798_TrackInfoListener(Audio617798 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(StreamInfo streamInfo) {
		// The item goes along with the stream info, so the shown info belongs to the track that
		// asked for it.
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onInfoError(String streamUrl, int responseCode) {
		// Only NOT_NUMBERS and NOT_A_STATUS_PAGE keep the URL on the activity; other errors are dropped.
		switch (responseCode) {
		case HttpInfoTask.NOT_NUMBERS:
		case HttpInfoTask.NOT_A_STATUS_PAGE:
			activity.lastBadStreamUrl = streamUrl;
			break;
		}
		
	}
	
}
