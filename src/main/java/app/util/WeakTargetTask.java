/*
 * AsyncTask base that holds its target only through a WeakReference, so a pending task does not
 * keep the target alive. Each phase fetches the target again and skips the subclass hook once the
 * target has been collected.
 */
package app.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakTargetTask<Params, Progress, Result, WeakTarget>
        extends AsyncTask<Params, Progress, Result> {
    protected final WeakReference<WeakTarget> target;

    public WeakTargetTask(WeakTarget target) {
        super();
        this.target = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected void onPreExecute() {
        WeakTarget target = this.target.get();
        if (target != null) {
            onPreTarget(target);
        }
    }

    @Override
    protected Result doInBackground(Params... params) {
        WeakTarget target = this.target.get();
        // Runs off the main thread. If the target is gone, null is returned and passed to
        // onPostExecute, whose hook is then skipped too.
        return (target != null) ? doInTarget(target, params) : null;
    }

    @Override
    protected void onPostExecute(Result results) {
        WeakTarget target = this.target.get();
        if (target != null) {
            onPostTarget(target, results);
        }
    }

    protected abstract void onPreTarget(WeakTarget target);

    protected abstract Result doInTarget(WeakTarget target, Params... params);

    protected abstract void onPostTarget(WeakTarget target, Result result);
}
