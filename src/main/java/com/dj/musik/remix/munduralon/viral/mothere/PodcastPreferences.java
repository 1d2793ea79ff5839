package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's choices for tracks on a server.
 */
final class PodcastPreferences {
	static final String PLAYBACK_TYPE = "playback_type";

	private PodcastPreferences() {
	}

	/**
	 * The stored playback type; STREAM when none, or an unknown one, is stored.
	 */
	static PlaybackType getPlaybackType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is a name valueOf always accepts, so a missing key returns STREAM without
		// reaching the catch.
		String name = prefs.getString(PLAYBACK_TYPE, PlaybackType.STREAM.name());
		try {
			return PlaybackType.valueOf(name);
		} catch (IllegalArgumentException e) {
			// A stored name that matches no constant ends up here.
			return PlaybackType.STREAM;
		}
	}
}
