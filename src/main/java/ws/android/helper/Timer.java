package ws.android.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval milliseconds on the main thread, from start() until stop().
 */
public class Timer 
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int interval;
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		public void run() {
			task.run();
			handler.postDelayed(this, interval);
		}
	};
	
	public Timer(int interval, Runnable task)
	{
		this.interval = interval;
		this.task = task;
	}
	
	public void start()
	{
		handler.postDelayed(tick, interval);
	}
	
	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
