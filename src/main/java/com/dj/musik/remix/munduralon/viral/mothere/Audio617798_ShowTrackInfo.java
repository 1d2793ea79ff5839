/*
 * Runnable that replaces the progress dialog with the track info dialog, showing only the item's
 * title and description and blanking artist, album, year and shoutcast fields.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

final class Audio617798_ShowTrackInfo implements Runnable {
	
	final AudioItem item;
	final Audio617798 activity;
	
	Audio617798_ShowTrackInfo(Audio617798 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio617798.PROGRESS_DIALOG_ID);
		activity.clearTrackInfo();
		activity.resetDialogState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		// Set before showDialog so the dialog opens in the showing state.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio617798.TRACK_INFO_DIALOG_ID);
	}
}
