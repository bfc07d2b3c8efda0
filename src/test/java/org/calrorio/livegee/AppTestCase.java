package org.calrorio.livegee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app as Android would: every startService reaches the one LiveGeeService, which talks
 * to the real ejabberd on this machine (BasicInfo's host pointed at 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	private ServiceController<LiveGeeService> service;
	private int startId = 0;

	@Before
	public void pointAtThisMachine() {
		BasicInfo.host = "127.0.0.1";
		BasicInfo.mobile_server_host = "127.0.0.1";
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	/** Delivers the started services' commands and runs what waits on the main thread. */
	protected void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(LiveGeeService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			pump();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		assertTrue("timed out waiting for " + what, false);
	}
}
