/*
 * Wraps AsyncTask so that it holds its target only through a weak reference. Each stage
 * (pre-execute, background, post-execute) fetches the target again and calls the matching abstract
 * hook only while the target is still reachable, so a collected target makes that stage do
 * nothing.
 */
package app.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * AsyncTask 防止弱引用对象发生泄露
 */
public abstract class AsyncWeakTask<Params, Progress, Result,WeakTarget> extends AsyncTask<Params, Progress, Result> {
	protected final WeakReference<WeakTarget> targetRef;

	public AsyncWeakTask(WeakTarget weakbject) {
		targetRef=new WeakReference<WeakTarget>(weakbject);
	}
	
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		WeakTarget target=targetRef.get();
		if (target!=null) {
			onPreTarget(target);
		}
	}
	
	protected abstract void onPreTarget(WeakTarget target);
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Result doInBackground(Params... params) {
		WeakTarget target=targetRef.get();
		if (target!=null) {
			return runInBackground(target, params);
		}
		// A target collected before the background stage gives a null result. A cleared reference
		// stays null, so onPostTarget is skipped as well.
		return null;
		
	}
	
	protected abstract Result runInBackground(WeakTarget target,Params... params);
	
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected void onPostExecute(Result result) {
		WeakTarget target=targetRef.get();
		if (target!=null) {
			onPostTarget(target, result);
			

		}
		
	}
	
	protected abstract void onPostTarget(WeakTarget target,Result result);
	

}
