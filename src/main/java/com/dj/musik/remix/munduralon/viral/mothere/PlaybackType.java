package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * How a track that lives on a server is played: streamed, or downloaded first and then played.
 */
public enum PlaybackType {
	/**
	 * Playback starts before the whole file has arrived.
	 */
	STREAM,
	DOWNLOAD
}
