/*
 * An AsyncTask base class that records every started task in a static set of weak references, from
 * onPreExecute until the task finishes or is cancelled. This set lets cancelAll and
 * hasRunningTasks act on all tasks at once. The class also builds the shared threadPool executor,
 * which other code can tune, as ApiRequest.init does.
 */
package app.task;

import androidx.collection.ArraySet;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class TrackedTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	
	/* TRACE */
	private static final ArraySet<WeakReference<TrackedTask>> tasks = new ArraySet<>();

	
	/* configs */
	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Core threads stay between 2 and 4: 8 CPUs give min(7, 4) = 4, and 2 CPUs give max(2, 1) = 2.
	 * The maximum is 2n+1, so 17 on 8 CPUs.
	 */
	private static final int corePoolSize = Math.max(2, Math.min(cpuCount-1, 4));
	private static final int maxPoolSize = cpuCount*2+1;
	
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger threadNumber = new AtomicInteger(1);
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
		}
	};
	
	/**
	 * The executor adds threads beyond the core count only once these 256 slots are full, and idle
	 * extra threads stop after 30 seconds.
	 */
	private static final BlockingQueue<Runnable> poolQueue = new LinkedBlockingQueue<>(256);
	
	public static volatile Executor threadPool = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 30, TimeUnit.SECONDS, poolQueue, threadFactory);

	
	
	/* TRACE */	
	private WeakReference<WeakReference<TrackedTask>> taskRef;
	
	
	public static void cancelAll(){
		synchronized(tasks){
			for(WeakReference<TrackedTask> taskRef : tasks){
				// Interrupts running work and then empties the set, so each task's later
				// onCancelled finds its entry already gone.
				if(taskRef.get()!=null) taskRef.get().cancel(true);
			}
			tasks.clear();
		}
	}
	
	public static boolean hasRunningTasks(){
		synchronized(tasks){
			// Counts entries rather than live tasks; an entry stays until its task finishes or
			// cancelAll runs.
			return (tasks.size()>0);
		}
	}
	
	private void register(){
		if(taskRef==null){
			synchronized(tasks){
				WeakReference<TrackedTask> ref = new WeakReference<>(this);
				tasks.add(ref);
				taskRef = new WeakReference<>(ref);
			}
		}
	}
	
	private void unregister(){
		synchronized(tasks){
			if(taskRef!=null && taskRef.get()!=null) tasks.remove(taskRef.get());
		}
	}
	
	
	
	
	

	public TrackedTask setTag(String tag){
		return this;
	}

	@Override
	protected void onCancelled() {
		// AsyncTask's default onCancelled(Result) calls this method, so cancelled tasks unregister
		// here.
		unregister();
	}
	
	@Override
	protected void onPostExecute(Result result) {
		unregister();
	}
	
	@Override
	protected void onPreExecute() {
		register();
	}
	
	
	
	@Override
	public String toString() {
		return getClass().getSimpleName()+"@"+Integer.toHexString(hashCode());
	}

	protected final void trace(String info){
	}
}
