package com.dj.musik.remix.munduralon.viral.mothere;

import android.widget.Toast;

/**
 * Runs when track info could not be fetched. The track info fields are left as they were.
 */
final class Audio550588_ShowTrackInfoError implements Runnable {
	
	final Audio550588 activity;
	
	Audio550588_ShowTrackInfoError(Audio550588 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Removes the progress dialog, then reports the failure instead of showing track info.
		activity.removeDialog(Audio617798.PROGRESS_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
