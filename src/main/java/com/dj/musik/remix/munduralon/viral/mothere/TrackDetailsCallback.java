package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * Told a track's details once they are read; null when the track has none.
 */
interface TrackDetailsCallback {
	/**
	 * Implementations must check for null before reading artist, album or year.
	 */
	void onTrackDetails(TrackDetails details);
}
