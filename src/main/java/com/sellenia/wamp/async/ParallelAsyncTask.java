/*
 * AsyncTask whose executeParallel runs on the shared thread pool executor instead of the default
 * serial one; equality is identity only.
 */
package com.sellenia.wamp.async;

import android.os.AsyncTask;

public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	public final ParallelAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
		return (ParallelAsyncTask<Params, Progress, Result>) executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

    @Override
    public boolean equals(Object object) {
        return this == object;
    }
}
