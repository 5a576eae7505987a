/*
 * Repeats a tick on the thread that created the handler. Each run ticks and then reposts itself
 * interval ms later, but only while running is set, so clearing running ends the chain at its next
 * run.
 */
package com.GalviTia.Chip;

import android.os.Handler;

/**
 * Runs a tick every interval ms while running. The caller starts it by posting runnable on
 * handler and setting running, and stops it by removing runnable and clearing running.
 */
public class BlinkTask
{
	public boolean running;
	public int interval = 500;
	public final Handler handler = new Handler();
	public final Runnable runnable;

	public BlinkTask(final Runnable tick)
	{
		runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (running)
				{
					tick.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
