/*
 * Callback that turns fetched track details into the activity's track info: artist, album and year
 * come from details, title and description from the item. It then replaces the progress dialog
 * with the track info dialog.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

final class Audio550588_TrackDetailsCallback implements TrackDetailsCallback {
	
	final AudioItem item;
	final Audio550588 activity;
	
	Audio550588_TrackDetailsCallback(Audio550588 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		activity.removeDialog(Audio617798.PROGRESS_DIALOG_ID);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// Null details leave artist, album and year as empty strings rather than null.
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		activity.showingTrackInfo = true; 
		// Dialog state is reset only after all fields are filled.
		activity.resetDialogState();
		activity.showDialog(Audio617798.TRACK_INFO_DIALOG_ID);
	}
	
}
