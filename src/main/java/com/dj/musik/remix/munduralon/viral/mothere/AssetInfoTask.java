package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album, year and artwork of a packaged track from its tags.
 */
final class AssetInfoTask extends TrackInfoTask<AssetInfoTask.Tags> {
	interface Callback {
		void onTrackInfoReady(String title, String artist, String album, String year, Bitmap artwork);

		/**
		 * The track could not be read, or it has no tags at all.
		 */
		void onFailure();
	}

	static final class Tags {
		String title;
		String artist;
		String album;
		String year;
		Bitmap artwork;

		/**
		 * All tags blank and no artwork count as no tags, so deliver reports onFailure instead of
		 * an all-empty result.
		 */
		boolean isEmpty() {
			return isBlank(title) && isBlank(artist) && isBlank(album) && isBlank(year) && artwork == null;
		}

		private static boolean isBlank(String s) {
			return s == null || s.trim().length() == 0;
		}
	}

	private final Callback callback;

	AssetInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Tags doInBackground(Object... params) {
		AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit reading to this track's slice of the packaged file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			// On every path the retriever is released and the descriptor closed, so the caller
			// must not use the descriptor afterwards.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	protected void onPostExecute(Tags tags) {
		deliver(callback, tags);
	}

	/**
	 * Empty strings stand for missing tags.
	 */
	static Tags readTags(MediaMetadataRetriever retriever) {
		Tags tags = new Tags();
		tags.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		tags.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		tags.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		tags.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		byte[] picture = retriever.getEmbeddedPicture();
		if (picture != null)
			tags.artwork = BitmapFactory.decodeByteArray(picture, 0, picture.length);
		return tags;
	}

	static void deliver(Callback callback, Tags tags) {
		// With no callback the result is dropped.
		if (callback == null)
			return;
		if (tags == null || tags.isEmpty())
			callback.onFailure();
		else
			callback.onTrackInfoReady(tags.title, tags.artist, tags.album, tags.year, tags.artwork);
	}

	static void release(MediaMetadataRetriever retriever) {
		// An error from release is swallowed, so it cannot replace the result or exception leaving
		// the finally block.
		try {
			retriever.release();
		} catch (Exception e) {
		}
	}

	private static String orEmpty(String s) {
		// Trimming turns a whitespace-only tag into "".
		return s != null ? s.trim() : "";
	}
}
