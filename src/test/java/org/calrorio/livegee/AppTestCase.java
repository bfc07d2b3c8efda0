package org.calrorio.livegee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.calrorio.livegee.database.LiveGeeDatabase;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs the app as Android would: every startService reaches the one LiveGeeService, which talks
 * to the real ejabberd on this machine (BasicInfo's host pointed at 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.ParcelingContextImpl.class)
public abstract class AppTestCase {
	/**
	 * Android hands a copy of the intent to the service, so a caller reusing its Intent for the
	 * next command does not change the one before; Robolectric keeps the caller's object.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ParcelingContextImpl extends ShadowContextImpl {
		@Implementation
		protected ComponentName startService(Intent service) {
			return super.startService(new Intent(service));
		}
	}

	protected Application app;
	private ServiceController<LiveGeeService> service;
	private int startId = 0;
	private final List<XMPPConnection> others = new ArrayList<XMPPConnection>();
	protected static final String PASSWORD = "pw";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void pointAtThisMachine() {
		BasicInfo.host = "127.0.0.1";
		BasicInfo.mobile_server_host = "127.0.0.1";
		// a server installed a moment ago can be slow to answer its first requests
		SmackConfiguration.setPacketReplyTimeout(20000);
		app = RuntimeEnvironment.getApplication();
		// the device has its SD card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
		for (XMPPConnection conn : others)
			conn.disconnect();
	}

	/** Delivers the started services' commands and runs what waits on the main thread. */
	protected void pump() {
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(LiveGeeService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A phone number no earlier run has registered, in the international form of Korea (82). */
	protected static String newNumber() {
		return "8210" + (10000000 + new Random().nextInt(90000000));
	}

	/** Registers a user, with a vCard as LiveGee saves one, and returns it logged in and online. */
	protected XMPPConnection register(String number, String name) throws XMPPException {
		XMPPConnection conn = connection();
		conn.getAccountManager().createAccount(number, PASSWORD, new HashMap<String, String>());
		conn.disconnect();
		conn = connection();
		conn.login(number, PASSWORD, "test");
		VCard vCard = new VCard();
		vCard.setField("FN", name);
		vCard.setEmailHome(name.toLowerCase() + "@example.org");
		vCard.save(conn);
		others.add(conn);
		return conn;
	}

	private static XMPPConnection connection() throws XMPPException {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "geotouch");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		return conn;
	}

	/**
	 * Logs the app in as a user of the test as a returning user would be: saved number and
	 * password, auto-login on, the launcher opened; returns the buddy list it goes on to.
	 */
	protected LiveGeeActivity login(String number) throws Exception {
		app.getSharedPreferences("livegee", 0).edit().putString("username", number).putString("password", PASSWORD)
				.putString("countryNumber", "82").commit();
		BasicInfo.saveAutoLoginPreferences(app, true);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent[] next = new Intent[1];
		waitFor("login", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(LiveGeeActivity.class, next[0]).setup().get();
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

	/** The system's connectivity broadcast, as Wi-Fi comes and goes. */
	protected static Intent network(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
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
