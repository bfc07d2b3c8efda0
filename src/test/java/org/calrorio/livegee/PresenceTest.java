/*
 * Drives the logged-in app through its screens and system broadcasts, and checks the presence that
 * a second XMPP session, registered as a buddy, reads for the user from its roster. The @Before
 * step registers both accounts, logs the app in, and has the buddy add the user to its roster. It
 * then waits until the user shows available. Every test reads that presence through seen() and
 * polls with waitFor, because presence changes reach the buddy asynchronously through the server.
 */
package org.calrorio.livegee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What a buddy (a plain Smack connection) sees of the user's status, as the user and the phone set it.
 */
public class PresenceTest extends AppTestCase {
	private String number;
	private String jid;
	private XMPPConnection buddy;
	private LiveGeeActivity screen;

	@Before
	public void loggedInWithABuddy() throws Exception {
		number = newNumber();
		jid = number + "@geotouch";
		register(number, "Yoon").disconnect(); // the app is to be its only session
		buddy = register(newNumber(), "Jang");
		screen = login(number);
		// The wait below passes only once the subscription lets the user's presence through to the
		// buddy.
		buddy.getRoster().createEntry(jid, "Yoon", null);
		waitFor("the buddy to see the user", () -> buddy.getRoster().getPresence(jid).isAvailable());
	}

	/**
	 * Reads the roster anew on each call, so the lambdas given to waitFor see the latest presence
	 * each time they poll.
	 */
	private Presence seen() {
		return buddy.getRoster().getPresence(jid);
	}

	/**
	 * Opens the status popup and clicks the child at index in its tracks list; the popup is the
	 * latest one recorded for app, so it must follow the icon click.
	 */
	private void pickStatus(int index) {
		screen.findViewById(R.id.statusIconImageBtn).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		((ViewGroup) popup.getContentView().findViewById(R.id.tracks)).getChildAt(index).performClick();
	}

	@Test
	public void statusAndMessageReachTheBuddyAndAppearOfflineStillReceives() throws Exception {
		pickStatus(2); // away
		// Both the presence mode and the custom "status" property must change before the wait
		// ends.
		waitFor("away", () -> seen().getMode() == Presence.Mode.away && "status_away".equals(seen().getProperty("status")));

		screen.findViewById(R.id.statusMsgText).performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText("in a meeting");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the status message", () -> "in a meeting".equals(seen().getStatus()));

		// In appear-offline the buddy sees the user unavailable, yet a chat message still lands in
		// the app's message table, so the session stays open.
		pickStatus(1); // offline: appear offline
		waitFor("offline", () -> !seen().isAvailable());
		Message message = new Message(jid, Message.Type.chat);
		message.setBody("still there?");
		buddy.sendPacket(message);
		waitFor("the message", () -> count(org.calrorio.livegee.database.LiveGeeDatabase.TABLE_MESSAGE) == 1);

		// the phone's own events do not show the user again
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// pump() and the one-second sleep give any presence that screen-on might send time to
		// reach the buddy before the check.
		pump();
		Thread.sleep(1000);
		assertEquals(false, seen().isAvailable());
	}

	private void call(int state) {
		// The shadow call state is set before the broadcast, so the app's receiver reads the new
		// state when it handles it.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
	}

	@Test
	public void thePhoneSetsScreenCallAndBatteryPresence() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor("screen off", () -> "status_screen_off".equals(seen().getProperty("status")));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		waitFor("battery low", () -> Boolean.TRUE.equals(seen().getProperty("batteryLow")));
		// The battery flag arrives without replacing the screen-off status.
		assertEquals("status_screen_off", seen().getProperty("status"));

		// during a call the screen going off and on changes nothing; its end shows the screen on
		call(TelephonyManager.CALL_STATE_OFFHOOK);
		waitFor("on the phone", () -> "status_on_phone".equals(seen().getProperty("status")));
		// Created after the on-phone presence, so the collector only gathers presences sent from
		// here on.
		PacketCollector presences = buddy.createPacketCollector(new PacketTypeFilter(Presence.class));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		pump();
		call(TelephonyManager.CALL_STATE_IDLE);
		List<Object> statuses = new ArrayList<Object>();
		// Each poll drains every queued presence into statuses until the screen-on status appears.
		waitFor("the end of the call", () -> {
			Packet p;
			while ((p = presences.pollResult()) != null)
				statuses.add(p.getProperty("status"));
			return statuses.contains("status_screen_on");
		});
		// Exactly one presence was collected, so the screen turning off and on during the call
		// sent none.
		assertEquals(List.of("status_screen_on"), statuses);
	}

	@Test
	public void losingTheNetworkShowsDisconnectedAndItsReturnReconnects() throws Exception {
		// VISIBLE while the app is disconnected and GONE once it has reconnected.
		View disconnected = screen.findViewById(R.id.isConnectedImage);
		// Wi-Fi drops and mobile data takes over: the phone stays connected
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
		// A Wi-Fi loss that names connected mobile data as the other network must start the
		// service with the network_connected command.
		app.sendBroadcast(network(NetworkInfo.State.DISCONNECTED).putExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO, mobile));
		// Idles the main looper so the receiver has run before the started service is peeked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("network_connected", shadowOf(app).peekNextStartedService().getStringExtra("command"));
		pump();

		// Without another network the loss is total: the icon shows and the buddy sees the user
		// leave.
		app.sendBroadcast(network(NetworkInfo.State.DISCONNECTED));
		waitFor("the disconnected icon", () -> disconnected.getVisibility() == View.VISIBLE);
		waitFor("the buddy to see the user leave", () -> !seen().isAvailable());

		// When the network returns, the app reconnects without a login step: the icon hides and
		// the user is available again.
		app.sendBroadcast(network(NetworkInfo.State.CONNECTED));
		waitFor("the reconnection", () -> disconnected.getVisibility() == View.GONE && seen().isAvailable());
	}
}
