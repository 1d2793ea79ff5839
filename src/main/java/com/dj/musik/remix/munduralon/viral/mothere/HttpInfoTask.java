package com.dj.musik.remix.munduralon.viral.mothere;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status page (the server's /7.html) and reads it into StreamInfo. The
 * page's body holds "current listeners,online,peak,max,unique listeners,bitrate,song title".
 */
final class HttpInfoTask extends TrackInfoTask<StreamInfo> {
	interface TrackLoadListener {
		void onInfoLoaded(StreamInfo streamInfo);

		/**
		 * streamUrl is the address of the stream whose status page failed; responseCode is the HTTP
		 * status, or NOT_A_STATUS_PAGE, NO_CONNECTION or NOT_NUMBERS.
		 */
		void onInfoError(String streamUrl, int responseCode);
	}

	/**
	 * Negative so they cannot clash with an HTTP status code.
	 */
	static final int NOT_A_STATUS_PAGE = -1;
	static final int NO_CONNECTION = -2;
	static final int NOT_NUMBERS = -3;

	// A stream that answers with audio instead of the page is cut off after this much.
	private static final int MAX_PAGE_BYTES = 16 * 1024;
	private static final int TIMEOUT_MILLIS = 10000;

	private final TrackLoadListener listener;
	private String streamUrl;
	private int errorCode;

	HttpInfoTask(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(Object... params) {
		// params[0] must be the stream URL as a String.
		streamUrl = (String) params[0];
		HttpURLConnection connection = null;
		try {
			URL url = new URL(streamUrl);
			URL pageUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
			connection = (HttpURLConnection) pageUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Status servers send the stream itself, not the page, to media players.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			// Only 200 counts. Any other code, even another 2xx, is passed on as the error.
			if (code != HttpURLConnection.HTTP_OK) {
				errorCode = code;
				return null;
			}
			return parse(readPage(connection.getInputStream()));
		} catch (IOException e) {
			errorCode = NO_CONNECTION;
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * An error is reported first; the track then shows without stream details.
	 */
	@Override
	protected void onPostExecute(StreamInfo info) {
		if (listener == null)
			return;
		if (info == null) {
			listener.onInfoError(streamUrl, errorCode);
			// After the error the listener still gets an empty info, never null.
			info = StreamInfo.empty();
		}
		listener.onInfoLoaded(info);
	}

	private static String readPage(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// The limit is checked before each read, so up to 4095 bytes past it may be kept.
			while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Null (with errorCode set) when the page is not a status page or its counts are not numbers.
	 */
	StreamInfo parse(String page) {
		String lower = page.toLowerCase(Locale.US);
		// Tags are found case-insensitively. Their positions are then used on the original text.
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// Also catches a missing "</body>", whose index is -1.
		if (start == -1 || end < start) {
			errorCode = NOT_A_STATUS_PAGE;
			return null;
		}
		// The song title may itself hold commas, so it takes the rest.
		String[] fields = page.substring(start + "<body>".length(), end).trim().split(",", 7);
		if (fields.length < 7) {
			errorCode = NOT_A_STATUS_PAGE;
			return null;
		}
		int[] numbers = new int[6];
		try {
			// All six counts must be integers. Surrounding spaces are allowed.
			for (int i = 0; i < 6; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException e) {
			errorCode = NOT_NUMBERS;
			return null;
		}
		// Turns HTML entities in the title, such as &amp;, back into text.
		String nowPlaying = Html.fromHtml(fields[6]).toString().trim();
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], nowPlaying);
	}
}
