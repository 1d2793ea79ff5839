package com.dj.musik.remix.munduralon.viral.mothere;

import android.widget.Toast;

final class Audio550588_ShowTrackInfoError implements Runnable {
	
	final Audio550588 outer;
	
	Audio550588_ShowTrackInfoError(Audio550588 audio550588) {
		this.outer = audio550588;
	}
	
	@Override
	public final void run() {
		// Removes dialog 3, then reports the failure instead of showing track info.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
