package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.os.Handler;

/**
 * Runs a tick on the main thread every half second from start() until stop(), to make a view
 * blink.
 */
final class BlinkController {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler();

	private final Runnable tick;

	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			if (running) {
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	BlinkController(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			running = true;
			handler.post(loop);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
