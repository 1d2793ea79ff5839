package com.dj.musik.remix.munduralon.viral.mothere;

import android.widget.Toast;

final class Audio617798_ShowTrackInfoError implements Runnable {
	
	final Audio617798 outer;
	
	Audio617798_ShowTrackInfoError(Audio617798 audio617798) {
		this.outer = audio617798;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3, then reports the failure instead of showing track info.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
