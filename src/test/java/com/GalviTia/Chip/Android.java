/*
 * Builds AudioService, SoundboardService and AudioCacheService once, keeps them in bound, and maps
 * their bind intents to their binders so later bindService calls connect to those instances. run
 * alternates idling every looper with delivering the next started-service intent. An intent goes
 * to the bound instance when there is one and to a freshly built service otherwise.
 */
package com.GalviTia.Chip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part Android plays for the app under Robolectric: it creates the bound services once and
 * hands them to bindService, and it delivers every intent the app starts to the real service class.
 */
final class Android {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> bound = new HashMap<>();
	/**
	 * Shared by every delivered command, so each start gets a new id.
	 */
	private int startId;

	/** Creates the bound services, so that a later bindService with one of these actions reaches them. Call before an activity's setup. */
	Android() {
		// The START action is registered for both AudioService and SoundboardService. The intents
		// still differ because each carries its own component.
		bind(AudioService.class, "com.GalviTia.Chip.audio.action.START", "com.GalviTia.Chip.audio.action.PLAY");
		bind(SoundboardService.class, "com.GalviTia.Chip.audio.action.START", "com.GalviTia.Chip.soundboard.action.PLAY");
		bind(AudioCacheService.class, "com.GalviTia.Chip.AudioCache.action.START");
	}

	private void bind(Class<? extends Service> cls, String... actions) {
		// Created once and kept, so every bind and every later start command for this class
		// reaches this same instance.
		Service service = Robolectric.buildService(cls).create().get();
		bound.put(cls, service);
		ComponentName component = new ComponentName(app, cls);
		for (String action : actions) {
			// A bind is matched on action and component together, so each action needs its own
			// registration. onBind(null) is called once per action here, and its binder is
			// returned for every matching bind.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(action).setComponent(component), component, service.onBind(null));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		// The cast is unchecked; the result is null for a class the constructor did not bind.
		return (T) bound.get(cls);
	}

	/** Delivers started services and runs every looper until nothing more is started (bounded). */
	void run() {
		// The loop runs at most 50 rounds, so a service that keeps starting others or itself
		// cannot hang the test. It ends early as soon as nothing is left to start.
		for (int round = 0; round < 50; round++) {
			idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			deliver(intent);
		}
	}

	void deliver(Intent intent) {
		try {
			Class<?> cls = Class.forName(intent.getComponent().getClassName());
			Service service = bound.get(cls);
			if (service != null) {
				// A bound service gets the command on its existing instance; an unbound one is
				// built, created and started anew for each intent.
				service.onStartCommand(intent, 0, ++startId);
			} else {
				Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			// An intent naming an unknown class fails the test.
			throw new AssertionError(e);
		}
	}

	static void idle() {
		// Three passes let work that one looper posts to another, or back to the main looper, run
		// within the same call. Loopers whose threads have ended are skipped.
		for (int i = 0; i < 3; i++) {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
