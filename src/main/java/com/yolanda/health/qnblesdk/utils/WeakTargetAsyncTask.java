/*
 * AsyncTask base that holds its target only weakly, so a pending task does not keep the target
 * alive. Each lifecycle stage forwards to an abstract hook, which receives the target only while
 * it still exists.
 */
package com.yolanda.health.qnblesdk.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * target 弱引用的AsyncTask
 */
public abstract class WeakTargetAsyncTask<Params, Progress, Result, WeakTarget> extends AsyncTask<Params, Progress, Result> {

    /**
     * Cleared once the target is garbage collected; each stage reads it again and skips its hook
     * if it is null.
     */
    protected final WeakReference<WeakTarget> targetRef;

    /**
     * @param target Weak referenced target
     */
    public WeakTargetAsyncTask(WeakTarget target) {
        super();
        targetRef = new WeakReference<>(target);
    }

    @Override
    protected void onPreExecute() {
        final WeakTarget target = targetRef.get();
        if (target != null) {
            this.onPreTarget(target);
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        final WeakTarget target = targetRef.get();
        // If the target is gone before background work starts, runInBackground is skipped and null
        // is returned. A cleared reference stays cleared, so onPostTarget is skipped too.
        if (target != null) {
            return this.runInBackground(target, params);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        final WeakTarget target = targetRef.get();
        // The target may be collected while the background work runs; the result is then dropped
        // without a callback.
        if (target != null) {
            this.onPostTarget(target, result);
        }
    }

    protected abstract Result runInBackground(WeakTarget target, Params... params);

    protected abstract void onPreTarget(WeakTarget target);

    protected abstract void onPostTarget(WeakTarget target, Result result);
}
