/*
 * Exercises single screens on Robolectric without a server. Each test seeds the database through
 * insertBuddy or insertMessage where it needs to and builds an activity with setup(). It then
 * clicks views and checks the views, started activities and services, dialogs and toasts that
 * result. keepOnly drives the multi-choice dialogs of Settings, and command() finds the service
 * intent a screen started. Lists are turned into row views with populateItems or awaited with
 * waitFor before they are read.
 */
package org.calrorio.livegee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.calrorio.livegee.database.LiveGeeDatabase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens that work without the server: about, the login screen's number and network checks,
 * filter, emoticons, delete list, conversations, file explorer, settings' reset.
 */
public class ScreensTest extends AppTestCase {

	@Test
	public void aboutFromTheLoginScreenShowsTitleAndText() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.aboutBtn).performClick();

		// The about button only starts DialogActivity, so its intent is replayed into a second
		// built activity to check the dialog's content.
		Intent started = shadowOf(login).getNextStartedActivity();
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, started).setup().get();
		assertEquals("About LiveGee", ((TextView) dialog.findViewById(R.id.titleText)).getText().toString());
		assertEquals(app.getString(R.string.about_content), ((TextView) dialog.findViewById(R.id.contentText)).getText().toString());
		dialog.findViewById(R.id.okImageBtn).performClick();
		// The OK button finishes the dialog activity.
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void keywordFiltersBuddiesByInitialConsonantsAndDigits() throws Exception {
		insertBuddy("821011112222@geotouch", "홍길동", "821011112222", true);
		insertBuddy("821033334444@geotouch", "김철수", "821033334444", true);
		insertBuddy("-1", "Tom", "821055556666", false);
		LiveGeeActivity buddies = Robolectric.buildActivity(LiveGeeActivity.class).setup().get();
		// The buddy list fills asynchronously, so the test waits for all three rows before
		// filtering.
		waitFor("the buddy list", () -> LiveGeeActivity.buddyListAdapter.getCount() == 3);

		buddies.findViewById(R.id.searchImageBtn).performClick();
		EditText keyword = buddies.findViewById(R.id.keywordEdit);
		// The initial consonants of the first buddy's name filter the list down to that buddy
		// alone.
		keyword.setText("ㅎㄱㄷ");
		assertEquals(1, LiveGeeActivity.buddyListAdapter.getCount());
		assertEquals("홍길동", ((BuddyListItem) LiveGeeActivity.buddyListAdapter.getItem(0)).getData(1));
		// Digits match the stored number: 5555 occurs only in 821055556666, the third buddy's
		// number.
		keyword.setText("5555");
		assertEquals("Tom", ((BuddyListItem) LiveGeeActivity.buddyListAdapter.getItem(0)).getData(1));
		// An empty keyword brings back the full list.
		keyword.setText("");
		assertEquals(3, LiveGeeActivity.buddyListAdapter.getCount());
	}

	/** Leaves only the given action checked in a tap or long-tap choice of Settings. */
	private static void keepOnly(SettingsActivity settings, int choice, int action) {
		settings.findViewById(choice).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog.getListView()).populateItems(); // the saved choices show checked
		// Each click toggles one of the four items, so the others end unchecked only if they were
		// saved checked; the action's item is left as it was.
		for (int i = 0; i < 4; i++)
			if (i != action)
				dialog.getListView().performItemClick(null, i, i);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aLongPressOnABuddyRunsOnlyTheLongTapActionChosenInSettings() throws Exception {
		insertBuddy("821011112222@geotouch", "Hong", "821011112222", true);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		keepOnly(settings, R.id.setBuddyClickLinearLayout, 2); // tap: chat
		keepOnly(settings, R.id.setBuddyLongClickLinearLayout, 0); // long tap: call
		LiveGeeActivity buddies = Robolectric.buildActivity(LiveGeeActivity.class).setup().get();
		waitFor("the buddy list", () -> LiveGeeActivity.buddyListAdapter.getCount() == 1);
		ListView list = buddies.findViewById(R.id.buddyListView);
		// populateItems creates the row views so that the first child exists.
		shadowOf(list).populateItems();

		// pressed, held past the long-press time, released
		View row = list.getChildAt(0).findViewById(R.id.buddyList);
		// ACTION_DOWN starts the long-press timer; idling the main looper for twice the timeout
		// lets it fire before ACTION_UP arrives.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// (the login screen may come too: this test has no server)
		List<String> started = new ArrayList<String>();
		// Drains every started activity: intents with an action are recorded as action plus data,
		// the rest by short class name, so both the call and the chat screen can be matched.
		for (Intent next; (next = shadowOf(buddies).getNextStartedActivity()) != null;)
			started.add(next.getAction() != null ? next.getAction() + " " + next.getDataString() : next.getComponent().getShortClassName());
		assertTrue(started.contains(Intent.ACTION_CALL + " tel:821011112222"));
		// The tap action, chat, must not run on a long press.
		assertFalse(started.contains(".MessageActivity"));
	}

	/** The next command of that name that the screens started, the ones before it passed over. */
	private Intent command(String name) {
		// Each call consumes the intents it passes over, so a later call sees only services
		// started after the one matched; it returns null once none is left.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;)
			if (name.equals(next.getStringExtra("command")))
				return next;
		return null;
	}

	@Test
	public void loginTakesATurkishSimNumberOverWifiAndMobileDataOrWifiAlone() {
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSimCountryIso("tr");
		shadowOf(phone).setLine1Number("+905321234567");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)); // mobile data is up too
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With SIM country tr, the number +905321234567 is shown in national form with a leading
		// 0.
		assertEquals("05321234567", ((EditText) login.findViewById(R.id.phoneNumberEdit)).getText().toString());
		((EditText) login.findViewById(R.id.passwordEdit)).setText("pw");
		login.findViewById(R.id.loginImageBtn).performClick();
		// The login command carries the international number without the plus.
		assertEquals("905321234567", command("login").getStringExtra("username"));

		// a Wi-Fi-only tablet has no mobile network
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.passwordEdit)).setText("pw");
		login.findViewById(R.id.loginImageBtn).performClick();
		assertEquals("905321234567", command("login").getStringExtra("username"));

		// With Wi-Fi down as well there is no network, so a second click on the same screen shows
		// a toast and starts no login command.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		login.findViewById(R.id.loginImageBtn).performClick();
		assertEquals(app.getString(R.string.network_connection_unavailable), ShadowToast.getTextOfLatestToast());
		assertNull(command("login"));
	}

	@Test
	public void emoticonGridPutsThePickedTokenIntoTheMessageBox() {
		MessageActivity chat = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("groupJID", "821011112222@geotouch").putExtra("groupName", "Hong")).setup().get();
		GridView grid = chat.findViewById(R.id.emoticonGridView);
		chat.findViewById(R.id.emoticonImageBtn).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());

		((EditText) chat.findViewById(R.id.messageEdit)).setText("hi");
		shadowOf(grid).populateItems();
		// Position 7 of the grid puts its token after the typed text, with a space on each side.
		grid.performItemClick(grid.getChildAt(7), 7, 7);
		assertEquals("hi :-) ", ((EditText) chat.findViewById(R.id.messageEdit)).getText().toString());
	}

	@Test
	public void deleteScreenChecksAllAndResets() {
		insertBuddy("821011112222@geotouch", "Hong", "821011112222", true);
		insertBuddy("821033334444@geotouch", "Kim", "821033334444", true);
		DeleteActivity delete = Robolectric.buildActivity(DeleteActivity.class).setup().get();
		ListView list = delete.findViewById(R.id.deleteListView);
		shadowOf(list).populateItems();
		// One row per inserted buddy.
		assertEquals(2, list.getChildCount());

		delete.findViewById(R.id.checkAllBtn).performClick();
		// The views are populated again so the checkboxes reflect the adapter's new state.
		shadowOf(list).populateItems();
		for (int i = 0; i < 2; i++)
			assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.deleteCheckBox)).isChecked());
		delete.findViewById(R.id.resetBtn).performClick();
		shadowOf(list).populateItems();
		for (int i = 0; i < 2; i++)
			assertFalse(((DeleteListItem) list.getAdapter().getItem(i)).getData(5).equals("true"));
		assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.deleteCheckBox)).isChecked());
	}

	@Test
	public void talkListsConversationsWithUnreadCountsAndDeleteAllEmptiesIt() {
		insertMessage("821011112222@geotouch", "Hong", "hello", false);
		insertMessage("821011112222@geotouch", "Hong", "are you there", false);
		insertMessage("821033334444@geotouch", "Kim", "bye", true);
		TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
		ListView list = talk.findViewById(R.id.talkListView);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		// The test doesn't rely on row order, so the first sender's row is found by its name text.
		View hong = ((TextView) list.getChildAt(0).findViewById(R.id.itemName)).getText().toString().equals("Hong") ? list.getChildAt(0) : list.getChildAt(1);
		assertEquals("2", ((TextView) hong.findViewById(R.id.itemUnRead)).getText().toString());
		// The header counter reads 1 while the first sender's row reads 2.
		assertEquals("1", ((TextView) talk.findViewById(R.id.unReadMsgCntText)).getText().toString());

		// Menu item 1 deletes every conversation: the static adapter empties and the header
		// counter is hidden.
		shadowOf(talk).clickMenuItem(1);
		assertEquals(0, TalkActivity.talkListAdapter.getCount());
		assertEquals(View.GONE, talk.findViewById(R.id.unReadMsgCntText).getVisibility());
	}

	@Test
	public void fileExplorerEntersAFolderAndSendsThePickedFile() throws Exception {
		File root = tmp.newFolder();
		new File(root, "sub").mkdir();
		new File(root, "sub/a.txt").createNewFile();
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class,
				new Intent().putExtra("receiverJID", "821011112222@geotouch")).setup().get();
		// The explorer's list is the first child of that layout.
		FileExplorerListView files = (FileExplorerListView) ((LinearLayout) explorer.findViewById(R.id.fileExplorerLinearLayout)).getChildAt(0);

		files.setPath(root.getPath());
		assertEquals("sub/", files.getAdapter().getItem(1));
		// Clicking a folder enters it and updates the path label; the second click at 1 is inside
		// sub and picks a.txt, which opens a confirm dialog.
		files.performItemClick(null, 1, 1);
		assertEquals(root.getPath() + "/sub/", ((TextView) explorer.findViewById(R.id.pathText)).getText().toString());
		files.performItemClick(null, 1, 1);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("File name : a.txt", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so that work posted by the confirm runs before the started
		// service is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent send = shadowOf(app).getNextStartedService();
		assertEquals("send_file", send.getStringExtra("command"));
		// The service gets the folder, with its trailing slash, and the file name apart.
		assertEquals(root.getPath() + "/sub/", send.getStringExtra("path"));
		assertEquals("a.txt", send.getStringExtra("fileName"));
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
	}

	@Test
	public void settingsResetClearsBuddiesAndMessages() {
		insertBuddy("821011112222@geotouch", "Hong", "821011112222", true);
		insertMessage("821011112222@geotouch", "Hong", "hello", false);
		Robolectric.buildActivity(LiveGeeActivity.class).setup();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

		settings.findViewById(R.id.resetLinearLayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// pump() lets the reset finish before the toast and the table counts are checked.
		pump();
		assertEquals(app.getString(R.string.complete_reset), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(LiveGeeDatabase.TABLE_BUDDY));
		assertEquals(0, count(LiveGeeDatabase.TABLE_MESSAGE));
	}
}
