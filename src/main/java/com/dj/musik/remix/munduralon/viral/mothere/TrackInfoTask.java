package com.dj.musik.remix.munduralon.viral.mothere;

import android.os.AsyncTask;

/**
 * Base of the tasks that read a track's info in the background. The screen keeps the running one
 * so it can cancel it; a cancelled task hands nothing back. The screen starts them through that
 * field, so their parameters arrive as Object[].
 */
abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
