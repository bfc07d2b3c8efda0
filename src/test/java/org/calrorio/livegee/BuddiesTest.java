/*
 * Exercises the buddy list, contact sync, adding, searching, deleting and photos through
 * Robolectric against a live XMPP server, with other users played by Smack connections from
 * register. Buddy rows are read back through LiveGeeActivity's static item lists and adapters and
 * found by name with find. In these checks, field 0 holds the address ("-1" for a contact with no
 * account), 1 the name, 2 the status key, 3 the status message and 8 whether the row is a buddy.
 * Results arrive from the server asynchronously, so every check that depends on them polls with
 * waitFor.
 */
package org.calrorio.livegee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.calrorio.livegee.database.LiveGeeDatabase;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The buddy list, contact sync, adding, searching and deleting buddies, against ejabberd.
 */
public class BuddiesTest extends AppTestCase {

	/**
	 * Turns an international number into the local form: 821012345678 gives 01012345678. It
	 * assumes a two-digit country code.
	 */
	private static String local(String number) {
		return "0" + number.substring(2);
	}

	/**
	 * Scans the static buddy list items in order and returns the first whose name field equals
	 * name, or null when none does. It therefore sees whatever the latest buddy list screen filled
	 * in.
	 */
	private static BuddyListItem find(String name) {
		for (BuddyListItem item : LiveGeeActivity.buddyListItems)
			if (name.equals(item.getData(1)))
				return item;
		return null;
	}

	/**
	 * Registers a throwaway user named after its number, closes that connection and logs the app
	 * in as it, returning the buddy list.
	 */
	private LiveGeeActivity loginNew() throws Exception {
		String number = newNumber();
		register(number, "Me" + number).disconnect();
		return login(number);
	}

	/**
	 * Installs two phone contacts, one whose number belongs to a registered user, and syncs from
	 * the menu. The registered one must become a buddy with its address and online status, and the
	 * other a contact row with address "-1". The progress bar must count both contacts and then
	 * hide.
	 */
	@Test
	public void syncingContactsAddsRegisteredUsersAsBuddiesAndTheRestAsContacts() throws Exception {
		String registered = newNumber();
		register(registered, "Han" + registered);
		// Stores the number with a dash after its first three digits, e.g. 010-12345678 for
		// 821012345678, so the sync must match formatted numbers.
		PhoneContacts.install(new String[] { "1", "Han", local(registered).replaceFirst("^(...)", "$1-"), null },
				new String[] { "2", "Tom", "010-0000-0001", null });
		LiveGeeActivity screen = loginNew();

		shadowOf(screen).clickMenuItem(1);
		ProgressBar progress = screen.findViewById(R.id.syncProgressBar);
		// Waits for both rows and also for Han to show online, since presence can arrive after the
		// roster entry.
		waitFor("the synchronized list", () -> LiveGeeActivity.buddyListAdapter.getCount() == 2 && "status_online".equals(find("Han").getData(2)));
		assertEquals("true", find("Han").getData(8));
		assertEquals(registered + "@geotouch", find("Han").getData(0));
		assertEquals("false", find("Tom").getData(8));
		assertEquals("-1", find("Tom").getData(0));
		assertEquals(2, progress.getMax());
		assertEquals(View.GONE, progress.getVisibility());
	}

	/**
	 * Opens the add-by-number dialog four times. An empty entry must give the prompt toast, and
	 * 01012 (five digits, under nine) the length toast. A fresh unregistered number must give a
	 * failure toast after the server answers. The registered user's number must add that user as a
	 * buddy.
	 */
	@Test
	public void addBuddyByNumberRefusesEmptyAndShortNumbers() throws Exception {
		String other = newNumber();
		register(other, "Seo" + other);
		LiveGeeActivity screen = loginNew();

		String[] typed = { "", "01012", local(newNumber()), local(other) };
		for (String number : typed) {
			shadowOf(screen).clickMenuItem(3);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(number);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the click's service command at once so the local validation toasts can be read
			// right away.
			pump();
			if (number.equals(""))
				assertEquals(app.getString(R.string.enter_phone_number), ShadowToast.getTextOfLatestToast());
			else if (number.length() < 9)
				assertEquals(app.getString(R.string.enter_at_least_nine_letters), ShadowToast.getTextOfLatestToast());
			else if (number != typed[3]) // nobody has this number
				waitFor("the failure", () -> app.getString(R.string.failure).equals(ShadowToast.getTextOfLatestToast()));
		}
		// The last entry, the registered number, must have added Seo as a buddy with its
		// confirmation toast.
		waitFor("the new buddy", () -> find("Seo" + other) != null);
		assertEquals(app.getString(R.string.buddy_has_been_added), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Searches once by number and once by lowercased name, expecting the one registered user both
	 * times. It then recreates the screen while a search runs and adds the result from the new
	 * screen.
	 */
	@Test
	public void searchFindsUsersByNameAndNumberAndAddsOne() throws Exception {
		String other = newNumber();
		register(other, "Lim" + other);
		loginNew();
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity search = controller.get();
		ListView results = search.findViewById(R.id.searchListView);

		for (String keyword : new String[] { other, "lim" + other }) {
			((EditText) search.findViewById(R.id.keywordEdit)).setText(keyword);
			search.findViewById(R.id.searchImageBtn).performClick();
			waitFor("results for " + keyword, () -> results.getAdapter().getCount() == 1);
			assertEquals("Lim" + other, ((BuddyListItem) results.getAdapter().getItem(0)).getData(1));
		}

		// the phone turns while a search runs: the new screen shows the results
		search.findViewById(R.id.searchImageBtn).performClick();
		// recreate() destroys and rebuilds the activity as a rotation does; the list is looked up
		// on the new instance because the old views are gone.
		ListView turned = controller.recreate().get().findViewById(R.id.searchListView);
		waitFor("results on the turned screen", () -> turned.getAdapter().getCount() == 1);

		// populateItems lays out the rows so the first row's add button exists to be clicked.
		shadowOf(turned).populateItems();
		turned.getChildAt(0).findViewById(R.id.addBtn).performClick();
		waitFor("the added user to leave the results", () -> turned.getAdapter().getCount() == 0);
		waitFor("the buddy list", () -> find("Lim" + other) != null);
	}

	/**
	 * Adds two buddies by sending create_entry commands straight to the service, then deletes the
	 * one named Oh on the delete screen. Only Yu must remain in the list, the table and the delete
	 * list, and Oh's roster must drop or demote the entry for this user.
	 */
	@Test
	public void deleteRemovesTheCheckedBuddyOnly() throws Exception {
		String first = newNumber(), second = newNumber();
		XMPPConnection oh = register(first, "Oh" + first);
		register(second, "Yu" + second);
		String me = newNumber();
		register(me, "Me" + me).disconnect();
		login(me);
		// Each command copies this template intent, so extras put on the first do not appear on
		// the second.
		Intent add = new Intent(app, LiveGeeService.class).putExtra("command", "create_entry");
		app.startService(new Intent(add).putExtra("JID", first + "@geotouch").putExtra("name", "Oh"));
		app.startService(new Intent(add).putExtra("JID", second + "@geotouch").putExtra("name", "Yu"));
		waitFor("two buddies", () -> LiveGeeActivity.buddyListAdapter.getCount() == 2);

		DeleteActivity delete = Robolectric.buildActivity(DeleteActivity.class).setup().get();
		ListView list = delete.findViewById(R.id.deleteListView);
		shadowOf(list).populateItems();
		// Row order is not fixed, so the row to check is Oh's: 0 if the first item is Oh, else 1.
		int row = ((DeleteListItem) list.getAdapter().getItem(0)).getData(1).equals("Oh") ? 0 : 1;
		list.getChildAt(row).findViewById(R.id.deleteList).performClick();
		delete.findViewById(R.id.deleteBtn).performClick();
		waitFor("the deletion", () -> LiveGeeActivity.buddyListAdapter.getCount() == 1);
		assertEquals("Yu", ((BuddyListItem) LiveGeeActivity.buddyListAdapter.getItem(0)).getData(1));
		assertEquals(1, count(LiveGeeDatabase.TABLE_BUDDY));
		assertEquals(1, list.getAdapter().getCount());
		// Either a removed entry or one left with subscription none counts as gone.
		waitFor("the roster entry to go", () -> oh.getRoster().getEntry(me + "@geotouch") == null
				|| oh.getRoster().getEntry(me + "@geotouch").getType() == RosterPacket.ItemType.none);
	}

	/**
	 * A solid blue ARGB_8888 bitmap, so photos can be told apart by width and height.
	 */
	private static Bitmap picture(int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		return picture;
	}

	/** The first row shows a picture of that size, not R.drawable.user (24 by 24). */
	private static boolean showsPhoto(ListView list, int width, int height) {
		// Lays the rows out first, since a list that has not been populated has no children to
		// inspect; an empty list counts as no photo.
		shadowOf(list).populateItems();
		if (list.getChildCount() == 0)
			return false;
		Drawable photo = ((ImageView) list.getChildAt(0).findViewById(R.id.itemPhoto)).getDrawable();
		return photo instanceof BitmapDrawable && ((BitmapDrawable) photo).getBitmap().getWidth() == width
				&& ((BitmapDrawable) photo).getBitmap().getHeight() == height;
	}

	/**
	 * Puts a 30 by 20 JPEG in Ko's vCard, makes Ko a buddy from an earlier session and expects
	 * that photo in the buddy list and in a search result. Then it picks a photo for the own
	 * profile. A 50 by 50 camera picture must be saved, and a crop without data must save nothing.
	 * A 40 by 40 crop must be saved and, after update, be the avatar another user loads.
	 */
	@Test
	public void buddiesShowTheirVCardPhotoAndTheOwnPickedPhotoReachesTheVCard() throws Exception {
		String me = newNumber(), other = newNumber();
		XMPPConnection mine = register(me, "Me" + me);
		XMPPConnection ko = register(other, "Ko" + other);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture(30, 20).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		VCard card = new VCard();
		// The stored vCard is loaded first so saving the avatar keeps the name and e-mail that
		// register put there.
		card.load(ko);
		card.setAvatar(jpeg.toByteArray());
		card.save(ko);
		// a buddy of an earlier session
		mine.getRoster().createEntry(other + "@geotouch", "Ko" + other, null);
		mine.disconnect();
		// The matching local row puts Ko in the list before any sync.
		insertBuddy(other + "@geotouch", "Ko" + other, other, true);

		LiveGeeActivity screen = login(me);
		ListView buddies = screen.findViewById(R.id.buddyListView);
		waitFor("the buddy's photo", () -> showsPhoto(buddies, 30, 20));

		// Removes the photo file the buddy list stored, so the photo the search screen shows
		// cannot come from that file.
		new File(BasicInfo.FOLDER_PHOTO + other + "@geotouch.jpg").delete();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.keywordEdit)).setText(other);
		search.findViewById(R.id.searchImageBtn).performClick();
		ListView results = search.findViewById(R.id.searchListView);
		waitFor("the result's photo", () -> results.getAdapter().getCount() == 1 && showsPhoto(results, 30, 20));

		UpdateAccountActivity profile = Robolectric.buildActivity(UpdateAccountActivity.class).setup().get();
		// The profile loads the account in the background; its JID is polled before the photo
		// button is used.
		waitFor("the account", () -> profile.JID.equals(me + "@geotouch"));
		File saved = new File(BasicInfo.FOLDER_PHOTO + me + "@geotouch.jpg");
		profile.findViewById(R.id.photoImageBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // camera
		Intent camera = shadowOf(profile).getNextStartedActivity();
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture(50, 50)));
		assertTrue(saved.exists());
		// Deleting the camera's file lets the next checks tell whether the crop path writes
		// anything.
		saved.delete();
		profile.findViewById(R.id.photoImageBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // album
		Intent album = shadowOf(profile).getNextStartedActivity();
		// The album result is expected to lead to a crop request, which is then answered twice.
		shadowOf(profile).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(profile).getNextStartedActivity();
		// a crop app that hands back no picture changes nothing
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", "none"));
		assertFalse(saved.exists());
		// The same crop request answered again, now with a 40 by 40 picture, which must be written
		// to the saved path.
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", picture(40, 40)));
		profile.findViewById(R.id.updateImageBtn).performClick();
		waitFor("the update", profile::isFinishing);
		VCard mineSeen = new VCard();
		// Loads this user's vCard through Ko's connection, so the comparison sees what the server
		// gives others, byte for byte against the saved file.
		mineSeen.load(ko, me + "@geotouch");
		assertArrayEquals(Files.readAllBytes(saved.toPath()), mineSeen.getAvatar());
	}

	/**
	 * Another user adds this user, which must show Kang online with a new-entry notification. A
	 * presence change must then update status and message, and an unread message must show on
	 * Kang's grid cell. The list-type popup's second choice must keep only buddies, leaving out
	 * the non-buddy contact Tom.
	 */
	@Test
	public void aUserAddingYouShowsUpWithStatusInListAndGridAndListTypes() throws Exception {
		String number = newNumber();
		register(number, "Me" + number).disconnect();
		String other = newNumber();
		XMPPConnection buddy = register(other, "Kang" + other);
		// A contact row with no account and buddy flag false, for the filter to leave out later.
		insertBuddy("-1", "Tom", "821000000001", false);
		LiveGeeActivity screen = login(number);

		buddy.getRoster().createEntry(number + "@geotouch", "Me", null);
		waitFor("the new buddy online", () -> find("Kang" + other) != null && "status_online".equals(find("Kang" + other).getData(2)));
		NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(BasicInfo.NOTIFY_ENTRY));

		// Available presence with mode away and a text; the list must map it to the status_away
		// key and keep the text as status message.
		buddy.sendPacket(new Presence(Presence.Type.available, "at lunch", 0, Presence.Mode.away));
		waitFor("the status change", () -> "status_away".equals(find("Kang" + other).getData(2)));
		assertEquals("at lunch", find("Kang" + other).getData(3));

		// An unread message under Kang's address, expected on the grid cell as count 1 with its
		// text.
		insertMessage(other + "@geotouch", "Kang", "see you", false);
		screen.findViewById(R.id.buddyImageBtn).performClick();
		GridView grid = screen.findViewById(R.id.buddyGridView);
		assertEquals(View.VISIBLE, grid.getVisibility());
		shadowOf(grid).populateItems();
		View cell = grid.getChildAt(0);
		assertEquals("Kang" + other, ((TextView) cell.findViewById(R.id.itemName)).getText().toString());
		// The grid cell shows the status as a bracketed label with a trailing space.
		assertEquals("[Away] ", ((TextView) cell.findViewById(R.id.itemStatusText)).getText().toString());
		assertEquals("1", ((TextView) cell.findViewById(R.id.msgNotificationCntText)).getText().toString());
		assertEquals("see you", ((TextView) cell.findViewById(R.id.itemMessage)).getText().toString());

		screen.findViewById(R.id.listTypeImageBtn).performClick();
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(1).performClick();
		assertEquals(1, LiveGeeActivity.buddyGridAdapter.getCount());
		assertNotNull(find("Tom"));
		// The filtered adapter holds one item, a buddy, while Tom is still in the full list but
		// not in the filtered one.
		assertTrue(Boolean.parseBoolean(((BuddyListItem) LiveGeeActivity.buddyGridAdapter.getItem(0)).getData(8)));
		assertFalse(LiveGeeActivity.listTypeItems.contains(find("Tom")));
	}
}
