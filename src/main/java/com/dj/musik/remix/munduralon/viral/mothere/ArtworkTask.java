package com.dj.musik.remix.munduralon.viral.mothere;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album, year and artwork of a track on a server, from its URL.
 */
final class ArtworkTask extends TrackInfoTask<AssetInfoTask.Tags> {
	private final AssetInfoTask.Callback callback;

	ArtworkTask(AssetInfoTask.Callback callback) {
		this.callback = callback;
	}

	@Override
	protected AssetInfoTask.Tags doInBackground(Object... params) {
		String url = (String) params[0];
		if (url == null || url.length() == 0)
			return null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty map means no extra request headers are sent for the URL.
			retriever.setDataSource(url, new HashMap<String, String>());
			return AssetInfoTask.readTags(retriever);
		} catch (RuntimeException e) {
			// A URL the retriever cannot open ends as null, which the callback gets as onFailure.
			return null;
		} finally {
			// The retriever is released whether reading worked or not.
			AssetInfoTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(AssetInfoTask.Tags tags) {
		AssetInfoTask.deliver(callback, tags);
	}
}
