package org.calrorio.livegee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.calrorio.livegee.database.LiveGeeDatabase;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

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
		// the device has its SD card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

	/** Rows as the screens store them, through a connection of the test's own. */
	protected void insertBuddy(String JID, String name, String phone, boolean buddy) {
		sql("insert into " + LiveGeeDatabase.TABLE_BUDDY + "(BUDDY_GROUP, JID, NAME, PHONE, EMAIL, URL, BUDDY_YN) values ('', ?, ?, ?, '', '', ?)",
				JID, name, phone, String.valueOf(buddy));
	}

	protected void insertMessage(String groupJID, String groupName, String msg, boolean read) {
		sql("insert into " + LiveGeeDatabase.TABLE_MESSAGE + "(GROUP_JID, GROUP_NAME, SENDER_JID, SENDER_NAME, MSG, MSG_DATE, MSG_TYPE,"
				+ " READ_YN, FILE_STREAM_ID, FILE_NAME, FILE_PATH, SEND_YN, CONTACT) values (?, ?, ?, ?, ?, ?, 'chatting', ?, '', '', '', 'true', '')",
				groupJID, groupName, groupJID, groupName, msg, BasicInfo.getTime(), String.valueOf(read));
	}

	protected int count(String table) {
		LiveGeeDatabase db = new LiveGeeDatabase(app);
		db.open();
		Cursor c = db.rawQuery("select count(*) from " + table);
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	private void sql(String sql, Object... args) {
		LiveGeeDatabase db = new LiveGeeDatabase(app);
		db.open();
		assertTrue(db.execSQL(sql, args));
		db.close();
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
