/*
 * Base for AsyncTask work whose target is held only through a weak reference. Each lifecycle step
 * fetches the target again and calls its abstract hook only while the target has not been
 * collected. If the target is gone, doInBackground returns null and onPostRun is skipped. The
 * target can still be present for onPreRun and gone by onPostRun.
 */
package com.yolanda.health.qnblesdk.support;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class BleAsyncTask<Params, Progress, Result, WeakTarget>
        extends AsyncTask<Params, Progress, Result> {

    /**
     * Only a weak reference is kept, so a running task does not keep its target from being
     * collected.
     */
    protected final WeakReference<WeakTarget> weakTarget;

    public BleAsyncTask(WeakTarget target) {
        this.weakTarget = new WeakReference<WeakTarget>(target);
    }

    protected abstract void onPreRun(WeakTarget target);

    @Override
    protected void onPreExecute() {
        WeakTarget target = weakTarget.get();
        if (target != null) {
            onPreRun(target);
        }
    }

    protected abstract Result runWork(WeakTarget target, Params... params);

    @Override
    protected Result doInBackground(Params... params) {
        WeakTarget target = weakTarget.get();
        if (target != null) {
            return runWork(target, params);
        }

        return null;
    }

    protected abstract void onPostRun(WeakTarget target, Result result);

    @Override
    protected void onPostExecute(Result result) {
        WeakTarget target = weakTarget.get();
        if (target != null) {
            onPostRun(target, result);
        }
    }

}
