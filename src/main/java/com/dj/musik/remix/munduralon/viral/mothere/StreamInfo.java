package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * What a live stream's status page says: online state (1 online, 0 offline), listener counts,
 * bitrate in kbps and the song now playing.
 */
final class StreamInfo {
	/**
	 * All zeros and an empty song: offline, with no listeners and no bitrate.
	 */
	private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

	final int online;
	final int currentListeners;
	final int uniqueListeners;
	final int peakListeners;
	final int maxListeners;
	final int bitrate;
	private final String nowPlaying;

	/**
	 * Argument order differs from field order: currentListeners comes before online, and a swap
	 * still compiles.
	 */
	StreamInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String nowPlaying) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// Null becomes "", so getNowPlaying never returns null.
		this.nowPlaying = nowPlaying != null ? nowPlaying : "";
	}

	/**
	 * One shared instance standing for "no stream info"; callers compare by reference.
	 */
	static StreamInfo empty() {
		return EMPTY;
	}

	String getNowPlaying() {
		return nowPlaying;
	}
}
