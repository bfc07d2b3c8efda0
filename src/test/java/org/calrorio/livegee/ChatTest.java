/*
 * Tests chat, contact cards and file transfer between the app and a buddy played by a Smack
 * connection. Before each test, both users are registered and the app logged in, then the buddy
 * adds the app's user and the setup waits until the buddy shows online. A packet collector catches
 * chat messages reaching the buddy, and a listener appends file offers to offers. Tests either
 * send from the app and read at the buddy with nextBody or receiveOffer, or send from the buddy
 * with reply and poll the screens and the message table.
 */
package org.calrorio.livegee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.calrorio.livegee.database.LiveGeeDatabase;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Chat, contact cards and files between the app and a buddy (a plain Smack connection).
 */
public class ChatTest extends AppTestCase {
	/**
	 * International number of the app's user, as registered and logged in.
	 */
	private String me;
	private String buddyJID;
	/**
	 * The buddy's connection, kept logged in for the whole test.
	 */
	private XMPPConnection buddy;
	/**
	 * Collects chat messages reaching the buddy; nextBody takes them one at a time.
	 */
	private PacketCollector received;
	/**
	 * File offers to the buddy, appended by the Smack listener as they arrive and removed by the
	 * test as it accepts them.
	 */
	private final List<FileTransferRequest> offers = new ArrayList<FileTransferRequest>();
	/**
	 * Buddy list returned by login, used again for sending a picture from the buddy list.
	 */
	private LiveGeeActivity screen;
	// a reply with markup-like text, a token without an image, an emoticon and a second line
	private static final String REPLY = "Gate info (i) <3 you :)\nat B12 & C3";
	/**
	 * What the screens must show for REPLY: the emoticon becomes U+FFFC, the object replacement
	 * character, while the rest, line break included, stays as sent.
	 */
	private static final String SHOWN = "Gate info (i) <3 you \uFFFC\nat B12 & C3";

	@Before
	public void loggedInWithABuddy() throws Exception {
		me = newNumber();
		register(me, "Me" + me).disconnect();
		String number = newNumber();
		buddyJID = number + "@geotouch";
		buddy = register(number, "Bae");
		// The collector is made before the app logs in, so no chat message to the buddy is missed.
		received = buddy.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
		new FileTransferManager(buddy).addFileTransferListener(request -> offers.add(request));
		screen = login(me);
		// The buddy adds the app's user to its roster, which must bring it into the app's buddy
		// list.
		buddy.getRoster().createEntry(me + "@geotouch", "Me", null);
		waitFor("the buddy online", () -> {
			for (BuddyListItem item : LiveGeeActivity.buddyListItems)
				if (item.getData(0).equals(buddyJID) && "status_online".equals(item.getData(2)))
					return true;
			return false;
		});
	}

	/**
	 * Controller of the latest conversation opened by open, kept so a test can pause and resume
	 * it.
	 */
	private ActivityController<MessageActivity> conversation;

	private MessageActivity open() {
		conversation = Robolectric.buildActivity(MessageActivity.class,
				new Intent().putExtra("groupJID", buddyJID).putExtra("groupName", "Bae")).setup();
		return conversation.get();
	}

	/**
	 * Polls the collector until a message arrives, failing after waitFor's 30 seconds; the
	 * one-element array lets the lambda hand the message out.
	 */
	private String nextBody() throws Exception {
		Message[] m = new Message[1];
		waitFor("a message at the buddy", () -> (m[0] = (Message) received.pollResult()) != null);
		return m[0].getBody();
	}

	/**
	 * Sends a chat message from the buddy to the bare address of the app's user.
	 */
	private void reply(String body) {
		Message message = new Message(me + "@geotouch", Message.Type.chat);
		message.setBody(body);
		buddy.sendPacket(message);
	}

	/**
	 * Reads the column from the newest message row, highest _id first; null when the table is
	 * empty.
	 */
	private String column(String column) {
		LiveGeeDatabase db = new LiveGeeDatabase(app);
		db.open();
		android.database.Cursor c = db.rawQuery("select " + column + " from " + LiveGeeDatabase.TABLE_MESSAGE + " order by _id desc");
		String value = c.moveToNext() ? c.getString(0) : null;
		c.close();
		db.close();
		return value;
	}

	/**
	 * Types hello, adds the emoticon at grid position 7 and sends. The buddy must get "hello :-) "
	 * with that spacing, and the row must be marked sent and lose its progress spinner. The
	 * buddy's reply, arriving while the conversation is open, must be stored as read and shown
	 * under Bae's name.
	 */
	@Test
	public void aMessageWithAnEmoticonReachesTheBuddyAndTheReplyShowsRead() throws Exception {
		MessageActivity chat = open();
		((EditText) chat.findViewById(R.id.messageEdit)).setText("hello");
		chat.findViewById(R.id.emoticonImageBtn).performClick();
		GridView grid = chat.findViewById(R.id.emoticonGridView);
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(7), 7, 7);
		chat.findViewById(R.id.sendImageBtn).performClick();

		assertEquals("hello :-) ", nextBody());
		ListView list = chat.findViewById(R.id.messageListView);
		// SEND_YN turns true only after the send completes, so it is polled before the spinner is
		// checked.
		waitFor("the sent mark", () -> "true".equals(column("SEND_YN")));
		shadowOf(list).populateItems();
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.sendMessageProgress).getVisibility());

		reply(REPLY);
		// Two rows: the sent message and the reply.
		waitFor("the reply", () -> list.getAdapter().getCount() == 2);
		assertEquals("true", column("READ_YN"));
		shadowOf(list).populateItems();
		assertEquals("Bae", ((TextView) list.getChildAt(1).findViewById(R.id.itemName1)).getText().toString());
		assertEquals(SHOWN, ((TextView) list.getChildAt(1).findViewById(R.id.itemMessage1)).getText().toString());
	}

	/**
	 * With no conversation open on Bae, a reply must appear in the talk list with unread count 1
	 * and on the buddy's grid cell, and raise the message notification. Once the talk row opens
	 * the conversation, the message must be marked read and the notification cleared.
	 */
	@Test
	public void aReplyWhileClosedIsUnreadAndNotifiedUntilOpened() throws Exception {
		Robolectric.buildActivity(MessageActivity.class).setup(); // a conversation screen opened with no group
		TalkActivity talk = Robolectric.buildActivity(TalkActivity.class).setup().get();
		reply(REPLY);
		ListView list = talk.findViewById(R.id.talkListView);
		waitFor("the conversation", () -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.itemUnRead)).getText().toString());
		assertEquals(SHOWN, ((TextView) list.getChildAt(0).findViewById(R.id.itemMessage)).getText().toString());
		LiveGeeActivity buddies = Robolectric.buildActivity(LiveGeeActivity.class).setup().get();
		buddies.findViewById(R.id.buddyImageBtn).performClick();
		GridView grid = buddies.findViewById(R.id.buddyGridView);
		// The grid is laid out again on each poll, since the cell exists only once the adapter has
		// the buddy.
		waitFor("the buddy's cell", () -> {
			shadowOf(grid).populateItems();
			return grid.getChildCount() == 1;
		});
		assertEquals(SHOWN, ((TextView) grid.getChildAt(0).findViewById(R.id.itemMessage)).getText().toString());
		assertEquals(1, BasicInfo.unReadMessageCount(buddyJID));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(BasicInfo.NOTIFY_MESSAGE));

		list.getChildAt(0).findViewById(R.id.talkList).performClick();
		Intent started = shadowOf(talk).getNextStartedActivity();
		Robolectric.buildActivity(MessageActivity.class, started).setup();
		assertNull(shadowOf(nm).getNotification(BasicInfo.NOTIFY_MESSAGE));
		assertEquals("true", column("READ_YN"));
	}

	/**
	 * A disconnect broadcast leaves a typed message stored as unsent. The reconnect broadcast must
	 * lead to a login that sends it and marks it sent.
	 */
	@Test
	public void aMessageTypedWhileDisconnectedIsSentAfterTheNextLogin() throws Exception {
		MessageActivity chat = open();
		app.sendBroadcast(network(NetworkInfo.State.DISCONNECTED));
		// Lets the service handle the disconnect before typing, so the send happens while offline.
		pump();
		((EditText) chat.findViewById(R.id.messageEdit)).setText("later");
		chat.findViewById(R.id.sendImageBtn).performClick();
		pump();
		assertEquals("false", column("SEND_YN"));

		app.sendBroadcast(network(NetworkInfo.State.CONNECTED));
		// nextBody keeps pumping the service until the resent message reaches the buddy.
		assertEquals("later", nextBody());
		waitFor("the sent mark", () -> "true".equals(column("SEND_YN")));
	}

	/**
	 * Picks a phone contact and sends it as a card, which must reach the buddy as one encoded
	 * line. A card received from the buddy must show an add button that opens a contact insert
	 * with its fields.
	 */
	@Test
	public void contactCardsGoOutAndAReceivedOneOpensTheContactInsert() throws Exception {
		PhoneContacts.install(new String[] { "7", "Ann", "010-1234-5678", "ann@example.org" });
		MessageActivity chat = open();
		chat.findViewById(R.id.addImageBtn).performClick();
		chat.findViewById(R.id.contactLinearLayout).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the pick with the URI of contact 7 installed above.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));

		// The conversation is paused while the card screen is in front and resumed after, in the
		// order Android uses, before the sent card is read.
		conversation.pause();
		ActivityController<SendContactActivity> card = Robolectric.buildActivity(SendContactActivity.class, shadowOf(chat).getNextStartedActivity()).setup();
		assertEquals("Ann", ((TextView) card.get().findViewById(R.id.nameText)).getText().toString());
		card.get().findViewById(R.id.sendBtn).performClick();
		card.pause();
		conversation.resume();
		pump();
		// Expected encoding: a [contact] tag, then each field after a # as three $-separated
		// parts, the last being the value.
		assertEquals("[contact]#name$name$Ann#2$number$010-1234-5678#1$email$ann@example.org", nextBody());

		// A card with two numbers and an e-mail, read from the part before each field's first $.
		// The first number must fill PHONE with type 2 and the second SECONDARY_PHONE with type 3.
		// The e-mail must fill EMAIL with type 2.
		reply("[contact]#name$name$Yuna Park#2$number$010-2345-6789#3$number$02-555-0199#2$email$yuna@example.com");
		ListView list = chat.findViewById(R.id.messageListView);
		waitFor("the card", () -> list.getAdapter().getCount() == 2);
		shadowOf(list).populateItems();
		View add = list.getChildAt(1).findViewById(R.id.addContactBtn1);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent insert = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Yuna Park", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("010-2345-6789", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		assertEquals(2, insert.getIntExtra(ContactsContract.Intents.Insert.PHONE_TYPE, 0));
		assertEquals("02-555-0199", insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
		assertEquals(3, insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, 0));
		assertEquals("yuna@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
		assertEquals(2, insert.getIntExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, 0));
	}

	/**
	 * Waits for an offer, accepts the oldest, saves it to a new temporary file and returns its
	 * bytes once the transfer is done.
	 */
	private byte[] receiveOffer() throws Exception {
		waitFor("the file offer", () -> !offers.isEmpty());
		File target = tmp.newFile();
		org.jivesoftware.smackx.filetransfer.IncomingFileTransfer transfer = offers.remove(0).accept();
		transfer.recieveFile(target);
		waitFor("the file", transfer::isDone);
		return Files.readAllBytes(target.toPath());
	}

	private void assertJpegOffered() throws Exception {
		byte[] jpeg = receiveOffer();
		// A JPEG file begins with the bytes FF D8, its start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	/**
	 * Sends a text file picked in the file explorer, a cropped album photo, and camera pictures
	 * taken from the conversation and from the buddy list. The buddy must receive all of them,
	 * each photo as JPEG.
	 */
	@Test
	public void aPickedFileACroppedPhotoAndATakenPictureReachTheBuddy() throws Exception {
		File folder = tmp.newFolder();
		Files.write(new File(folder, "note.txt").toPath(), "a file for Bae".getBytes());
		FileExplorerActivity explorer = Robolectric.buildActivity(FileExplorerActivity.class,
				new Intent().putExtra("receiverJID", buddyJID)).setup().get();
		FileExplorerListView files = (FileExplorerListView) ((LinearLayout) explorer.findViewById(R.id.fileExplorerLinearLayout)).getChildAt(0);
		files.setPath(folder.getPath());
		// Clicking position 1 and confirming the dialog is expected to offer note.txt.
		files.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump();
		assertEquals("a file for Bae", new String(receiveOffer()));

		MessageActivity chat = open();
		chat.findViewById(R.id.photoLinearLayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent album = shadowOf(chat).getNextStartedActivity();
		shadowOf(chat).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		Intent crop = shadowOf(chat).getNextStartedActivity();
		// The album pick must be followed by a crop request, whose data extra then carries the 40
		// by 30 picture.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		pump();
		assertJpegOffered();

		// the camera gives its picture in "data": from the conversation, and from the buddy list
		chat.findViewById(R.id.photoLinearLayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent camera = shadowOf(chat).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		pump();
		assertJpegOffered();
		ListView buddies = screen.findViewById(R.id.buddyListView);
		shadowOf(buddies).populateItems();
		// Opens the first buddy's popup; its fourth entry leads to the buddy list's own photo and
		// file choices.
		buddies.getChildAt(0).findViewById(R.id.buddyList).performClick();
		((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(3).performClick(); // file
		screen.findViewById(R.id.photoLinearLayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		camera = shadowOf(screen).getNextStartedActivity();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		pump();
		assertJpegOffered();
	}

	/**
	 * The buddy offers a small file, which must be accepted into the downloads folder with its 8
	 * bytes and the row's path updated. Then the app offers a 32 MiB file that the buddy accepts
	 * without reading. Cancelling it from its row must hide the cancel button.
	 */
	@Test
	public void anOfferedFileIsAcceptedIntoDownloadsAndACancelledOneStops() throws Exception {
		MessageActivity chat = open();
		File file = tmp.newFile("offer.txt");
		Files.write(file.toPath(), "from Bae".getBytes());
		FileTransferManager manager = new FileTransferManager(buddy);
		// The offer names the full address with resource LiveGee, since a file transfer goes to
		// one connection.
		OutgoingFileTransfer offer = manager.createOutgoingFileTransfer(me + "@geotouch/LiveGee");
		offer.sendFile(file, "a file");
		ListView list = chat.findViewById(R.id.messageListView);
		waitFor("the offer", () -> list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		View accept = list.getChildAt(0).findViewById(R.id.acceptBtn1);
		assertEquals(View.VISIBLE, accept.getVisibility());
		accept.performClick();
		File saved = new File(BasicInfo.FOLDER_DOWNLOAD + file.getName());
		waitFor("the downloaded row", () -> BasicInfo.FOLDER_DOWNLOAD.equals(column("FILE_PATH")));
		// 8 is the byte length of "from Bae", so the download is complete once the file reaches
		// it.
		waitFor("the file", () -> saved.length() == 8);
		waitFor("the sender done", () -> offer.isDone());
		assertEquals("from Bae", new String(Files.readAllBytes(saved.toPath())));

		// a big upload the buddy accepts but does not read: cancelled from its row
		File big = tmp.newFile("big.bin");
		// 32 * 1024 * 1024 = 33,554,432 zero bytes, large enough that the upload is still running
		// when its row is checked.
		Files.write(big.toPath(), new byte[32 * 1024 * 1024]);
		// The path ends with a separator, as the command is expected to join path and fileName.
		Intent send = new Intent(app, LiveGeeService.class).putExtra("command", "send_file")
				.putExtra("receiverJID", buddyJID).putExtra("path", big.getParent() + "/").putExtra("fileName", big.getName());
		app.startService(send);
		pump();
		waitFor("the offer", () -> !offers.isEmpty());
		offers.remove(0).accept().recieveFile();
		// The newest row is checked on each poll, since the upload row shows its cancel button
		// only once the transfer is under way.
		waitFor("the cancel button", () -> {
			shadowOf(list).populateItems();
			View row = list.getChildAt(list.getChildCount() - 1);
			return row.findViewById(R.id.cancelBtn2) != null && row.findViewById(R.id.cancelBtn2).getVisibility() == View.VISIBLE;
		});
		View upload = list.getChildAt(list.getChildCount() - 1);
		assertEquals(View.VISIBLE, upload.findViewById(R.id.itemProgressBar2).getVisibility());
		upload.findViewById(R.id.cancelBtn2).performClick();
		// Once cancelled, the newest row's cancel button must be gone.
		waitFor("the stop", () -> {
			shadowOf(list).populateItems();
			return list.getChildAt(list.getChildCount() - 1).findViewById(R.id.cancelBtn2).getVisibility() == View.GONE;
		});
	}
}
