package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * Artist, album and year of a track, as read from its tags.
 */
final class TrackDetails {
	final String artist;
	final String album;
	final String year;

	/**
	 * Values are stored as given, with no null check.
	 */
	TrackDetails(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
