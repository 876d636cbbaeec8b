package panda0.natalia.crasher.android.util;

import android.os.Handler;
import android.os.Looper;

/** Runs the delegate's task off the main thread and hands its answer back on the main thread. */
public class ReqTask {
	public interface Delegate {
		String doTask();

		void doReply(String result);
	}

	private final Delegate delegate;

	public ReqTask(Delegate delegate) {
		this.delegate = delegate;
	}

	public void execute() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final String result = delegate.doTask();
				main.post(new Runnable() {
					public void run() {
						delegate.doReply(result);
					}
				});
			}
		}).start();
	}
}
