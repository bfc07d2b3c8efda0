/*
 * Runs the app's XMPP session in a background service. onStartCommand records screen state on the
 * main thread at once, then queues every command to the single worker, where handleCommand
 * dispatches it. Smack callbacks reach the same worker through work, so commands and events run
 * one after another. Results go back to the screens as broadcasts and notifications posted on the
 * main thread. A periodic connection check and a retry runnable log in again with the session's
 * credentials while online stays true. File transfers are tracked by stream ID in two maps and
 * watched by polling threads of their own.
 */
package org.calrorio.livegee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.calrorio.livegee.database.LiveGeeDatabase;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * Keeps the XMPP connection for every screen. Screens send commands with startService and an
 * extra "command"; results go back as the broadcasts named in BasicInfo. Network work runs on one
 * worker thread, in the order the commands came.
 */
public class LiveGeeService extends Service {
	/**
	 * Also serves as the id of the notification channel created in onCreate and used by notify.
	 */
	public static final String TAG = "LiveGeeService";
	/**
	 * Resource of every login, and the one assumed for a file receiver whose full JID is unknown.
	 */
	static final String RESOURCE = "LiveGee";
	/**
	 * Name of the privacy list that blocks outgoing presence while the user appears offline.
	 */
	static final String PRIVACY_LIST = "invisible";

	/**
	 * One thread, so a command never overlaps another command or a queued Smack event, and tasks
	 * run in submission order.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper; broadcasts, toasts, the connection check and the retry timer all
	 * run through it.
	 */
	private Handler handler;
	private LiveGeeDatabase mDatabase;
	private LiveGeeReceiver screenReceiver;

	/**
	 * volatile because the main-thread connectionCheck and Smack's listener threads read it while
	 * the worker replaces it.
	 */
	private volatile XMPPConnection connection = null;
	// Set by a successful login (or an auto-login attempt): the connection is to be kept up.
	private volatile boolean online = false;
	/**
	 * The session's credentials, kept so retry and network_connected can log in again without a
	 * screen supplying them.
	 */
	private String sessionUsername = "";
	private String sessionPassword = "";
	/**
	 * Status last applied, which battery commands and appear-offline re-send in place of a new
	 * one.
	 */
	private String currentStatus = BasicInfo.STATUS_ONLINE;
	/**
	 * Sent with every presence as the batteryLow property.
	 */
	private boolean batteryLow = false;
	/**
	 * Written by onStartCommand and read by toast, both on the main thread.
	 */
	private boolean activityOn = false;
	/**
	 * Bare JID of the conversation whose screen is open: its incoming messages are stored as read
	 * without a notification, and its presence changes are broadcast.
	 */
	private volatile String openGroupJID = null;
	/**
	 * Checked by work, so Smack events that arrive during teardown are dropped instead of queued.
	 */
	private volatile boolean destroyed = false;

	/**
	 * Incoming offers waiting for the user, by stream ID; an entry leaves when it is requested or
	 * cancelled.
	 */
	private final Map<String, FileTransferRequest> fileOffers = new HashMap<String, FileTransferRequest>();
	/**
	 * Transfers in progress, by stream ID, so cancel_file can find them; watchTransfer threads add
	 * and remove entries, hence the locking.
	 */
	private final Map<String, FileTransfer> fileTransfers = new HashMap<String, FileTransfer>();

	/**
	 * Fires on the main handler but logs in on the worker. It does nothing unless the session is
	 * still wanted and not up, so a retry that fires after a logout or a fresh login is harmless.
	 */
	private final Runnable retry = new Runnable() {
		public void run() {
			work(new Runnable() {
				public void run() {
					if (online && !isLogin())
						login(sessionUsername, sessionPassword, true);
				}
			});
		}
	};

	/**
	 * Runs every connectionCheckInterval for the service's lifetime and reschedules itself even
	 * after finding a loss; only onDestroy's removeCallbacksAndMessages ends it.
	 */
	private final Runnable connectionCheck = new Runnable() {
		public void run() {
			// A wanted session without a connected connection, including one whose connect failed,
			// goes through connectionLost, which restarts the retry timer.
			if (online && (connection == null || !connection.isConnected()))
				connectionLost();
			handler.postDelayed(this, BasicInfo.connectionCheckInterval);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The main looper, so posted work runs on the UI thread whichever thread posts it.
		handler = new Handler(Looper.getMainLooper());
		mDatabase = new LiveGeeDatabase(this);
		// Opened for the whole service lifetime; onDestroy closes it on the worker after the
		// queued commands.
		mDatabase.open();
		// File transfers then do not start Smack's local SOCKS5 proxy on this device.
		SmackConfiguration.setLocalSocks5ProxyEnabled(false);

		// Android delivers screen on/off only to receivers registered in code.
		screenReceiver = new LiveGeeReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenReceiver, filter);

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The channel must exist before notify builds with the channel id TAG.
		nm.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		// First connection check; it reposts itself from then on.
		handler.postDelayed(connectionCheck, BasicInfo.connectionCheckInterval);
	}

	@Override
	public void onDestroy() {
		// Set first, so Smack callbacks arriving during teardown are not queued to a worker that
		// is shutting down.
		destroyed = true;
		// Drops the connection check, any pending retry, and queued broadcasts and toasts.
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(screenReceiver);
		// Cleared so a retry already queued on the worker does not log in again.
		online = false;
		// Disconnecting and closing the database are queued behind pending commands, so those
		// still find both available; shutdown lets the queue drain but takes no new tasks.
		worker.execute(new Runnable() {
			public void run() {
				disconnect();
				mDatabase.close();
			}
		});
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; screens reach the service only through startService.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent comes from the system restarting this sticky service; it becomes a null
		// command, which triggers auto-login.
		final String command = intent == null ? null : intent.getStringExtra("command");
		Log.d(TAG, "command : " + command);

		// Screen state is kept on the main thread, at once.
		if ("on_activity".equals(command)) {
			activityOn = true;
		} else if ("off_activity".equals(command)) {
			activityOn = false;
		} else if ("on_message_activity".equals(command)) {
			// Set before queuing, so messages the worker handles from now on for this conversation
			// are stored as read.
			openGroupJID = intent.getStringExtra("groupJID");
		} else if ("off_message_activity".equals(command)) {
			openGroupJID = null;
		} else if ("auto_login".equals(command)) {
			Log.d(TAG, "auto login : " + BasicInfo.loadAutoLoginPreferences(this));
		} else if ("network_disconnected".equals(command)) {
			// Cancels a retry that has not fired yet, so it cannot start a login while the network
			// is down; online stays as it is, so network_connected can log in again.
			handler.removeCallbacks(retry);
		}

		// Every command, the screen-state ones included, is queued as well. A thrown exception is
		// logged here and ends only that command.
		worker.execute(new Runnable() {
			public void run() {
				try {
					handleCommand(command, intent);
				} catch (Exception e) {
					Log.e(TAG, "command " + command + " failed", e);
				}
			}
		});
		// Asks the system to restart the service with a null intent after it is killed.
		return START_STICKY;
	}

	private void handleCommand(String command, Intent intent) throws Exception {
		// A plain start or a system restart: log in again from saved settings when not logged in.
		if (command == null) {
			if (!isLogin())
				autoLogin();
		} else if (command.equals("login")) {
			login(intent.getStringExtra("username"), intent.getStringExtra("password"), false);
		} else if (command.equals("is_login")) {
			// Tells the asking screen which state to show: logged in, a kept session waiting to
			// reconnect, an auto-login now running (whose own broadcasts follow), or failure with
			// an empty message.
			if (isLogin())
				broadcast(new Intent(BasicInfo.ACTION_LOGIN_SUCCESS));
			else if (online)
				broadcast(new Intent(BasicInfo.ACTION_NOT_CONNECTED));
			else if (!autoLogin())
				broadcast(new Intent(BasicInfo.ACTION_LOGIN_FAILURE).putExtra("errorMessage", ""));
		} else if (command.equals("create_account")) {
			createAccount(intent.getStringExtra("name"), intent.getStringExtra("email"),
					intent.getStringExtra("phoneNumber"), intent.getStringExtra("password"));
		} else if (command.equals("on_message_activity")) {
			String groupJID = intent.getStringExtra("groupJID");
			// Sends the open buddy's current status so the message screen starts with it; later
			// changes arrive through presenceChanged.
			if (isLogin() && groupJID != null)
				broadcast(new Intent(BasicInfo.ACTION_BUDDY_PRESENCE).putExtra("status", statusOf(connection.getRoster().getPresence(groupJID))));
		} else if (command.equals("network_connected")) {
			// Reconnects only a wanted session or an enabled auto-login. A kept session uses its
			// own credentials instead of the saved ones.
			if (!isLogin() && (online || BasicInfo.loadAutoLoginPreferences(this))) {
				if (!online)
					autoLogin();
				else
					login(sessionUsername, sessionPassword, true);
			}
		} else if (command.equals("network_disconnected")) {
			// The session stays wanted; only the connection is dropped.
			disconnect();
			broadcast(new Intent(BasicInfo.ACTION_NOT_CONNECTED));
		} else if (command.equals("locale_changed")) {
			// The login notification's text comes from string resources, so it is posted again in
			// the new language.
			if (isLogin())
				notifyLogin();
		} else if (command.equals("set_presence")) {
			// Allowed while offline: setPresence then only records the status and broadcasts
			// MY_PRESENCE.
			setPresence(intent.getStringExtra("status"), intent.getStringExtra("statusMsg"));
		} else if (command.equals("roster_list")) {
			// The list comes from the database, so it is sent while offline too, without
			// presences.
			sendRosterList();
		} else if (command.equals("send_message")) {
			// sendMessage reports failure itself and leaves SEND_YN unchanged, so resendMessages
			// picks the row up at the next login. Below this, screen-state commands and auto_login
			// send no NOT_CONNECTED because they were handled on the main thread.
			sendMessage(intent.getStringExtra("receiverJID"), intent.getStringExtra("message"), intent.getStringExtra("msgDate"));
		} else if (!isLogin()) {
			// Every other command needs the connection.
			if (!command.endsWith("_activity") && !command.equals("auto_login"))
				broadcast(new Intent(BasicInfo.ACTION_NOT_CONNECTED));
		} else if (command.equals("on_activity")) {
			// the screen in front shows the own status and message
			broadcast(new Intent(BasicInfo.ACTION_MY_PRESENCE));
		} else if (command.equals("account_attributes")) {
			accountAttributes();
		} else if (command.equals("vcard_information")) {
			VCard vCard = new VCard();
			vCard.load(connection);
			// The phone is the home VOICE number that createAccount writes into the vCard.
			broadcast(new Intent(BasicInfo.ACTION_MY_VCARD_INFORMATION)
					.putExtra("nickname", vCard.getNickName())
					.putExtra("phone", vCard.getPhoneHome("VOICE"))
					.putExtra("email", vCard.getEmailHome())
					.putExtra("url", vCard.getField("URL")));
		} else if (command.equals("update_account")) {
			updateAccount(intent.getStringExtra("nickname"), intent.getStringExtra("email"), intent.getStringExtra("url"));
		} else if (command.equals("synchronize_contacts")) {
			synchronizeContacts();
		} else if (command.equals("request_buddy")) {
			requestBuddy(intent.getStringExtra("phoneNumber"));
		} else if (command.equals("user_search")) {
			// Searches phone number, name and e-mail in turn; a user found through several fields
			// appears once, keyed by JID.
			Map<String, BuddyListItem> users = searchUsers(intent.getStringExtra("keyword"), "user", "fn", "email");
			broadcast(new Intent(BasicInfo.ACTION_USER_SEARCH).putExtra("user_search", new ArrayList<BuddyListItem>(users.values())));
			// Photos load later on the worker, and LISTVIEW_REFRESH then redraws the result list.
			savePhotos(users.keySet());
		} else if (command.equals("create_entry")) {
			createEntry(intent.getStringExtra("JID"), intent.getStringExtra("name"));
		} else if (command.equals("delete_buddy")) {
			deleteBuddy((ArrayList<DeleteListItem>) intent.getSerializableExtra("deleteListItems"));
		} else if (command.equals("send_file")) {
			sendFile(intent.getStringExtra("receiverJID"), intent.getStringExtra("path"), intent.getStringExtra("fileName"));
		} else if (command.equals("request_file")) {
			requestFile(intent.getStringExtra("streamID"));
		} else if (command.equals("cancel_file")) {
			cancelFile(intent.getStringExtra("streamID"));
		}
	}

	/**********************************************************
	 * Connection and login
	 **********************************************************/
	private boolean isLogin() {
		// Reads the volatile field once, so all three checks see the same connection.
		XMPPConnection conn = connection;
		return conn != null && conn.isConnected() && conn.isAuthenticated();
	}

	/**
	 * Logs in with the saved phone number and password when auto-login is on. Returns false when
	 * it is off or nothing is saved.
	 */
	private boolean autoLogin() {
		Map<String, String> saved = BasicInfo.loadUsernamePasswordPreferences(this);
		// Gives up without trying when auto-login is off or either saved value is empty; the map
		// must hold both keys.
		if (!BasicInfo.loadAutoLoginPreferences(this) || saved.get("username").equals("") || saved.get("password").equals(""))
			return false;
		// keep is true, so an unreachable server leads to retries rather than a login failure.
		login(saved.get("username"), saved.get("password"), true);
		return true;
	}

	private XMPPConnection newConnection() {
		ConnectionConfiguration config = new ConnectionConfiguration(BasicInfo.host, BasicInfo.port, BasicInfo.serviceName);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// Smack's own reconnection is off because connectionCheck and retry handle it. No presence
		// goes out at login, since setPresence sends the saved status right after.
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		return new XMPPConnection(config);
	}

	/**
	 * keep: the server being unreachable keeps the session and retries every
	 * BasicInfo.retryInterval instead of failing the login.
	 */
	private void login(String username, String password, boolean keep) {
		// Drops any earlier connection first, which also clears the login notification.
		disconnect();
		XMPPConnection conn = newConnection();
		try {
			conn.connect();
		} catch (XMPPException e) {
			Log.e(TAG, "connect failed", e);
			broadcast(new Intent(BasicInfo.ACTION_NOT_CONNECTED));
			// With keep, the credentials become the session and online is set although no login
			// ran, so connectionCheck and retry keep trying.
			if (keep) {
				sessionUsername = username;
				sessionPassword = password;
				online = true;
				handler.postDelayed(retry, BasicInfo.retryInterval);
			} else {
				// Without keep, the screen gets a failure message and online is left as it was.
				broadcast(new Intent(BasicInfo.ACTION_LOGIN_FAILURE).putExtra("errorMessage", getString(R.string.server_connection_problem)));
			}
			return;
		}
		// CONNECTED goes out before authentication; LOGIN_SUCCESS or LOGIN_FAILURE follows.
		broadcast(new Intent(BasicInfo.ACTION_CONNECTED));

		try {
			// Manual mode stops Smack from answering subscription requests itself; acceptEntry
			// answers them.
			conn.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
			conn.login(username, password, RESOURCE);
		} catch (Exception e) {
			Log.e(TAG, "login failed", e);
			conn.disconnect();
			// Wrong credentials end the session: online false stops every retry, auto-login
			// included.
			online = false;
			broadcast(new Intent(BasicInfo.ACTION_LOGIN_FAILURE).putExtra("errorMessage", getString(R.string.invalid_phone_number_or_password)));
			return;
		}

		// Stored under the "livegee" preferences on each successful login.
		getSharedPreferences("livegee", MODE_PRIVATE).edit()
				.putString("username", username).putString("password", password).commit();
		sessionUsername = username;
		sessionPassword = password;
		online = true;
		// Published only after authentication and before the listeners are added, so
		// connectionClosedOnError recognises this connection as the current one.
		connection = conn;
		addListeners(conn);

		try {
			// Restores the status saved in preferences, not currentStatus; a failure here does not
			// undo the login.
			setPresence(BasicInfo.loadStatusPreferences(this), null);
		} catch (XMPPException e) {
			Log.e(TAG, "saved presence failed", e);
		}
		broadcast(new Intent(BasicInfo.ACTION_LOGIN_SUCCESS));
		notifyLogin();
		// Runs after LOGIN_SUCCESS, so queued messages go out on the new connection; photo
		// downloads of all roster entries are queued last.
		resendMessages();
		ArrayList<String> buddies = new ArrayList<String>();
		for (RosterEntry entry : conn.getRoster().getEntries())
			buddies.add(entry.getUser());
		savePhotos(buddies);
	}

	private void disconnect() {
		XMPPConnection conn = connection;
		// The field is cleared before disconnecting, so a close event from the old connection
		// fails the conn == connection check and is not taken as a loss.
		connection = null;
		if (conn != null) {
			conn.disconnect();
			cancelNotification(BasicInfo.NOTIFY_LOGIN);
		}
	}

	private void connectionLost() {
		// Called from the main thread and from Smack's thread, so the work goes to the worker.
		// Removing the retry first restarts the timer instead of stacking a second retry.
		work(new Runnable() {
			public void run() {
				disconnect();
				broadcast(new Intent(BasicInfo.ACTION_NOT_CONNECTED));
				handler.removeCallbacks(retry);
				handler.postDelayed(retry, BasicInfo.retryInterval);
			}
		});
	}

	/**
	 * Hands work from Smack's threads to the worker, unless the service is stopping.
	 */
	private void work(final Runnable runnable) {
		// Without this check, execute on the shut-down executor would throw
		// RejectedExecutionException.
		if (!destroyed) {
			worker.execute(new Runnable() {
				public void run() {
					try {
						runnable.run();
					} catch (RuntimeException e) {
						Log.e(TAG, "event failed", e);
					}
				}
			});
		}
	}

	private void addListeners(final XMPPConnection conn) {
		conn.addConnectionListener(new ConnectionListener() {
			public void connectionClosedOnError(Exception e) {
				Log.e(TAG, "connection lost", e);
				// Only the current connection reports a loss; an older one closing late is
				// ignored.
				if (conn == connection)
					connectionLost();
			}

			public void connectionClosed() {
			}

			public void reconnectingIn(int seconds) {
			}

			public void reconnectionSuccessful() {
			}

			public void reconnectionFailed(Exception e) {
			}
		});

		conn.getRoster().addRosterListener(new RosterListener() {
			public void entriesAdded(Collection<String> addresses) {
			}

			public void entriesUpdated(Collection<String> addresses) {
			}

			public void entriesDeleted(Collection<String> addresses) {
			}

			public void presenceChanged(final Presence presence) {
				// Any buddy's presence change re-sends the whole roster list; the open
				// conversation also gets PRESENCE_CHANGED with its new status.
				work(new Runnable() {
					public void run() {
						String from = StringUtils.parseBareAddress(presence.getFrom());
						if (from.equals(openGroupJID)) {
							broadcast(new Intent(BasicInfo.ACTION_PRESENCE_CHANGED)
									.putExtra("name", buddyName(from))
									.putExtra("status", statusOf(conn.getRoster().getPresence(from))));
						}
						sendRosterList();
					}
				});
			}
		});

		conn.addPacketListener(new PacketListener() {
			public void processPacket(final Packet packet) {
				// The filter passes only Presence packets, so the cast holds; only subscribe
				// requests are acted on.
				final Presence presence = (Presence) packet;
				if (presence.getType() == Presence.Type.subscribe) {
					work(new Runnable() {
						public void run() {
							acceptEntry(StringUtils.parseBareAddress(presence.getFrom()));
						}
					});
				}
			}
		}, new PacketTypeFilter(Presence.class));

		conn.addPacketListener(new PacketListener() {
			public void processPacket(final Packet packet) {
				work(new Runnable() {
					public void run() {
						// The filter lets only chat-type messages through.
						receiveMessage((Message) packet);
					}
				});
			}
		}, new MessageTypeFilter(Message.Type.chat));

		new FileTransferManager(conn).addFileTransferListener(new FileTransferListener() {
			public void fileTransferRequest(final FileTransferRequest request) {
				work(new Runnable() {
					public void run() {
						// The offer is stored and shown as a message; nothing is accepted until
						// request_file.
						receiveFileOffer(request);
					}
				});
			}
		});
	}

	/**********************************************************
	 * Account
	 **********************************************************/
	private void createAccount(String name, String email, String phoneNumber, String password) {
		// A separate connection, never stored in the field, so an active session is not touched.
		XMPPConnection conn = newConnection();
		try {
			conn.connect();
		} catch (XMPPException e) {
			broadcast(new Intent(BasicInfo.ACTION_NOT_CONNECTED));
			return;
		}

		try {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("name", name);
			attributes.put("email", email);
			conn.getAccountManager().createAccount(phoneNumber, password, attributes);
		} catch (XMPPException e) {
			Log.e(TAG, "create account failed", e);
			conn.disconnect();
			// A "conflict" error means the phone number is taken; every other failure gets the
			// generic message.
			boolean conflict = e.getXMPPError() != null && "conflict".equals(e.getXMPPError().getCondition());
			broadcast(new Intent(BasicInfo.ACTION_CREATE_ACCOUNT_FAILURE).putExtra("msg", getString(conflict
					? R.string.account_already_exists_please_try_a_different_phone_number : R.string.account_creation_problem)));
			return;
		}
		conn.disconnect();

		// The server keeps neither name nor e-mail, and search finds only users with a vCard: a
		// fresh connection logs in as the new user and saves both in its vCard.
		conn = newConnection();
		try {
			conn.connect();
			conn.login(phoneNumber, password, RESOURCE);
			VCard vCard = new VCard();
			vCard.setField("FN", name);
			vCard.setEmailHome(email);
			vCard.setPhoneHome("VOICE", phoneNumber);
			vCard.save(conn);
			broadcast(new Intent(BasicInfo.ACTION_CREATE_ACCOUNT_SUCCESS));
		} catch (XMPPException e) {
			Log.e(TAG, "saving the new vCard failed", e);
			broadcast(new Intent(BasicInfo.ACTION_CREATE_ACCOUNT_FAILURE).putExtra("msg", getString(R.string.account_creation_problem)));
		} finally {
			// finally closes the second connection whether the vCard was saved or not.
			conn.disconnect();
		}
	}

	private void accountAttributes() throws XMPPException {
		// Attributes from the server win; vCard fields fill only those it returns as null, the
		// session's username stands in for a missing one, and empty strings replace anything still
		// missing.
		Map<String, String> map = BasicInfo.getAccountAttributes(connection);
		VCard vCard = new VCard();
		vCard.load(connection);
		String username = map.get("username");
		String name = map.get("name") != null ? map.get("name") : vCard.getField("FN");
		String email = map.get("email") != null ? map.get("email") : vCard.getEmailHome();

		broadcast(new Intent(BasicInfo.ACTION_ACCOUNT_ATTRIBUTES)
				.putExtra("JID", BasicInfo.getJID(this))
				.putExtra("username", username != null ? username : sessionUsername)
				.putExtra("name", name != null ? name : "")
				.putExtra("email", email != null ? email : ""));
	}

	private void updateAccount(String nickname, String email, String url) {
		try {
			VCard vCard = new VCard();
			// Loading the current vCard first keeps the fields not set here, such as FN and the
			// phone number, when it is saved.
			vCard.load(connection);
			vCard.setNickName(nickname);
			vCard.setEmailHome(email);
			vCard.setField("URL", url);
			// the photo picked in UpdateAccountActivity, saved under the own JID
			File photo = new File(BasicInfo.FOLDER_PHOTO + BasicInfo.getJID(this) + ".jpg");
			vCard.setAvatar(photo.exists() ? Files.readAllBytes(photo.toPath()) : null);
			vCard.save(connection);
			broadcast(new Intent(BasicInfo.ACTION_UPDATE_ACCOUNT_SUCCESS));
		} catch (XMPPException | IOException e) {
			Log.e(TAG, "update account failed", e);
			broadcast(new Intent(BasicInfo.ACTION_UPDATE_ACCOUNT_FAILURE));
		}
	}

	/**********************************************************
	 * Presence
	 **********************************************************/
	/**
	 * The app's status name travels with the presence as the property "status", and the battery
	 * state as "batteryLow", so another LiveGee shows both; other clients see mode and text.
	 */
	private void setPresence(String status, String statusMsg) throws XMPPException {
		// Battery commands change only the flag and re-send the current status with it. Example:
		// BATTERY_LOW while AWAY sends AWAY with batteryLow true.
		if (BasicInfo.STATUS_BATTERY_LOW.equals(status) || BasicInfo.STATUS_BATTERY_OKAY.equals(status)) {
			batteryLow = BasicInfo.STATUS_BATTERY_LOW.equals(status);
			status = currentStatus;
		} else if (status == null || (!status.equals(BasicInfo.loadStatusPreferences(this))
				&& BasicInfo.STATUS_PRIVACY_LISTS.equals(BasicInfo.loadStatusPreferences(this)))) {
			// Phone events (screen, calls) do not undo appearing offline.
			status = currentStatus;
		}
		// Recorded even when offline, so the next battery or phone event re-sends this status.
		currentStatus = status;
		// An empty message falls back to the saved status message.
		if (statusMsg == null || statusMsg.equals(""))
			statusMsg = BasicInfo.loadStatusMsgPreferences(this);

		if (isLogin()) {
			PrivacyListManager privacy = PrivacyListManager.getInstanceFor(connection);
			// Priority 0; modeOf turns the app status into an XMPP mode, so DRIVING goes out as
			// dnd.
			Presence presence = new Presence(Presence.Type.available, statusMsg, 0, modeOf(status));
			presence.setProperty("status", status);
			presence.setProperty("batteryLow", batteryLow);

			if (status.equals(BasicInfo.STATUS_PRIVACY_LISTS)) {
				// Buddies see the unavailable presence; the list then blocks what follows.
				connection.sendPacket(new Presence(Presence.Type.unavailable));
				List<PrivacyItem> items = new ArrayList<PrivacyItem>();
				// A deny item with no type matches every contact, and because only outgoing
				// presence is filtered, messages still flow while the user appears offline.
				PrivacyItem item = new PrivacyItem(null, false, 1);
				item.setFilterPresence_out(true);
				items.add(item);
				privacy.createPrivacyList(PRIVACY_LIST, items);
				privacy.setActiveListName(PRIVACY_LIST);
			} else {
				// Any other status drops the active list, which ends appearing offline.
				privacy.declineActiveList();
				// STATUS_OFFLINE sends an unavailable presence that still carries both properties,
				// unlike appearing offline, which blocks presence.
				if (status.equals(BasicInfo.STATUS_OFFLINE))
					presence.setType(Presence.Type.unavailable);
			}
			connection.sendPacket(presence);
		}
		// Sent even when offline, so the screens show the chosen status.
		broadcast(new Intent(BasicInfo.ACTION_MY_PRESENCE));
	}

	/**
	 * Sorts app statuses into the XMPP modes; any status not listed, ONLINE included, maps to
	 * available. status must not be null.
	 */
	static Presence.Mode modeOf(String status) {
		if (status.equals(BasicInfo.STATUS_AWAY) || status.equals(BasicInfo.STATUS_SCREEN_OFF)
				|| status.equals(BasicInfo.STATUS_DINING) || status.equals(BasicInfo.STATUS_EXERCISE))
			return Presence.Mode.away;
		if (status.equals(BasicInfo.STATUS_EXTENDED_AWAY) || status.equals(BasicInfo.STATUS_SLEEP))
			return Presence.Mode.xa;
		if (status.equals(BasicInfo.STATUS_DO_NOT_DISTURB) || status.equals(BasicInfo.STATUS_DRIVING)
				|| status.equals(BasicInfo.STATUS_MEETING) || status.equals(BasicInfo.STATUS_CLASS)
				|| status.equals(BasicInfo.STATUS_ON_PHONE))
			return Presence.Mode.dnd;
		if (status.equals(BasicInfo.STATUS_FREE_TO_CHAT) || status.equals(BasicInfo.STATUS_CHATTING)
				|| status.equals(BasicInfo.STATUS_WRITING))
			return Presence.Mode.chat;
		return Presence.Mode.available;
	}

	/**
	 * The app status a buddy's presence stands for: its "status" property, else its mode.
	 */
	static String statusOf(Presence presence) {
		// A missing presence or any type other than available, such as unavailable, reads as
		// offline.
		if (presence == null || presence.getType() != Presence.Type.available)
			return BasicInfo.STATUS_OFFLINE;
		Object status = presence.getProperty("status");
		// A LiveGee client's own status name wins. Other clients are mapped back from their mode,
		// so a dnd presence without the property becomes DO_NOT_DISTURB, and DRIVING cannot be
		// told apart from it.
		if (status != null)
			return status.toString();
		Presence.Mode mode = presence.getMode();
		if (mode == Presence.Mode.away)
			return BasicInfo.STATUS_AWAY;
		if (mode == Presence.Mode.xa)
			return BasicInfo.STATUS_EXTENDED_AWAY;
		if (mode == Presence.Mode.dnd)
			return BasicInfo.STATUS_DO_NOT_DISTURB;
		if (mode == Presence.Mode.chat)
			return BasicInfo.STATUS_FREE_TO_CHAT;
		return BasicInfo.STATUS_ONLINE;
	}

	/**********************************************************
	 * Buddies
	 **********************************************************/
	private void sendRosterList() {
		ArrayList<BuddyListItem> items = new ArrayList<BuddyListItem>();
		// Reads the buddy table sorted by name. Only rows marked as buddies get live status,
		// status text and battery state, and only while logged in; phone-contact rows keep empty
		// ones.
		Cursor c = mDatabase.rawQuery("select JID, NAME, PHONE, EMAIL, URL, BUDDY_YN from "
				+ LiveGeeDatabase.TABLE_BUDDY + " order by NAME ASC");
		while (c != null && c.moveToNext()) {
			String JID = c.getString(0);
			// BUDDY_YN holds the text "true" or "false", as saveBuddy writes it.
			boolean buddy = Boolean.parseBoolean(c.getString(5));
			BuddyListItem item = new BuddyListItem(JID, c.getString(1), "", "", "", c.getString(2),
					c.getString(3), c.getString(4), String.valueOf(buddy));
			if (buddy && isLogin()) {
				Presence presence = connection.getRoster().getPresence(JID);
				item.setData(2, statusOf(presence));
				item.setData(3, presence.getStatus() != null ? presence.getStatus() : "");
				// Only a real Boolean true property shows the mark, so clients that do not send it
				// never show one.
				item.setBatteryLow(Boolean.TRUE.equals(presence.getProperty("batteryLow")));
			}
			items.add(item);
		}
		if (c != null)
			c.close();
		broadcast(new Intent(BasicInfo.ACTION_ROSTER_LIST).putExtra("roster_list", items));
	}

	/**
	 * Adds or replaces the row of this buddy (by JID) or phone contact (by phone number).
	 */
	private void saveBuddy(String JID, String name, String phone, String email, boolean buddy) {
		// A buddy replaces both its JID row and any contact row with the same phone number, so a
		// synced contact turns into the buddy. Contacts all share JID -1, so they are matched by
		// phone only.
		if (buddy)
			mDatabase.execSQL("delete from " + LiveGeeDatabase.TABLE_BUDDY + " where JID = ? or PHONE = ?", new Object[] { JID, phone });
		else
			mDatabase.execSQL("delete from " + LiveGeeDatabase.TABLE_BUDDY + " where PHONE = ?", new Object[] { phone });
		mDatabase.execSQL("insert into " + LiveGeeDatabase.TABLE_BUDDY
				+ "(BUDDY_GROUP, JID, NAME, PHONE, EMAIL, URL, BUDDY_YN) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { "", JID, name, phone, email, "", String.valueOf(buddy) });
	}

	private boolean isBuddy(String JID) {
		// Contact rows, marked BUDDY_YN "false", do not count.
		Cursor c = mDatabase.rawQuery("select _id from " + LiveGeeDatabase.TABLE_BUDDY + " where JID = ? and BUDDY_YN = 'true'", new String[] { JID });
		boolean found = c != null && c.getCount() > 0;
		if (c != null)
			c.close();
		return found;
	}

	/**
	 * The buddy's name as the buddy list shows it, else the phone number of the JID.
	 */
	private String buddyName(String JID) {
		String name = null;
		Cursor c = mDatabase.rawQuery("select NAME from " + LiveGeeDatabase.TABLE_BUDDY + " where JID = ?", new String[] { JID });
		if (c != null && c.moveToNext())
			name = c.getString(0);
		if (c != null)
			c.close();
		return name != null && !name.equals("") ? name : BasicInfo.jidToUserName(JID);
	}

	/**
	 * Registered users whose field (user: the phone number, fn: the name, email) is the keyword,
	 * by JID. The server matches one field exactly, so each field is asked in turn.
	 */
	private Map<String, BuddyListItem> searchUsers(String keyword, String... fields) throws XMPPException {
		// Keeps first-found order; a JID found again through another field replaces its entry but
		// keeps its place.
		Map<String, BuddyListItem> users = new LinkedHashMap<String, BuddyListItem>();
		String service = "search." + BasicInfo.serviceName;
		UserSearchManager search = new UserSearchManager(connection);
		// The form is fetched once, and each field gets a fresh answer form, so each query fills
		// exactly one field.
		Form form = search.getSearchForm(service);
		for (String field : fields) {
			Form answer = form.createAnswerForm();
			answer.setAnswer(field, keyword);
			Iterator<ReportedData.Row> rows = search.getSearchResults(answer, service).getRows();
			while (rows.hasNext()) {
				ReportedData.Row row = rows.next();
				String JID = value(row, "jid");
				// Data 1 is the full name, 5 the phone number taken from the JID and 6 the e-mail;
				// requestBuddy and synchronizeContacts read these back.
				users.put(JID, new BuddyListItem(JID, value(row, "fn"), "", "", value(row, "nick"),
						BasicInfo.jidToUserName(JID), value(row, "email"), "", "true"));
			}
		}
		return users;
	}

	private static String value(ReportedData.Row row, String column) {
		Iterator<String> values = row.getValues(column);
		// A missing column or empty value gives an empty string, not null.
		return values != null && values.hasNext() ? values.next() : "";
	}

	private boolean addEntry(String JID, String name, String email) {
		try {
			// also when the entry is there: a user who added you is in the roster, unsubscribed
			connection.getRoster().createEntry(JID, name, null);
			// The phone column gets the JID's user part, so saveBuddy also replaces a contact row
			// with that number.
			saveBuddy(JID, name, BasicInfo.jidToUserName(JID), email, true);
			savePhotos(Collections.singletonList(JID));
			return true;
		} catch (XMPPException e) {
			Log.e(TAG, "create entry failed", e);
			// Returns false so callers skip their success broadcasts and toasts.
			broadcast(new Intent(BasicInfo.ACTION_CREATE_ENTRY_FAILURE).putExtra("create_entry", JID));
			return false;
		}
	}

	/**
	 * Saves these users' vCard avatars as their photo files, then the open lists redraw. Queued
	 * behind the command at hand, so its ROSTER_LIST or USER_SEARCH is not held back.
	 */
	private void savePhotos(final Collection<String> JIDs) {
		work(new Runnable() {
			public void run() {
				new File(BasicInfo.FOLDER_PHOTO).mkdirs();
				for (String JID : JIDs) {
					try {
						VCard vCard = new VCard();
						// Each JID is loaded on its own, so one failure leaves the others
						// unaffected.
						vCard.load(connection, JID);
						if (vCard.getAvatar() != null)
							Files.write(new File(BasicInfo.FOLDER_PHOTO + JID + ".jpg").toPath(), vCard.getAvatar());
					} catch (XMPPException | IOException e) {
						Log.e(TAG, "no photo of " + JID, e);
					}
				}
				// Sent once after all JIDs, even when none had an avatar.
				broadcast(new Intent(BasicInfo.ACTION_LISTVIEW_REFRESH));
			}
		});
	}

	private void synchronizeContacts() throws XMPPException {
		ArrayList<ContactListItem> contacts = new Contact(this).getContact();
		String countryNumber = BasicInfo.loadCountryNumberPreferences(this);

		for (int i = 0; i < contacts.size(); i++) {
			String name = contacts.get(i).getData(3);
			// Keeps digits and "+". Examples: "+1 555-0100" becomes 15550100, and "0123 456" with
			// country number 44 becomes 44123456.
			String number = contacts.get(i).getData(4).replaceAll("[^0-9+]", "");
			if (number.startsWith("+"))
				number = number.substring(1);
			else if (number.startsWith("0"))
				number = countryNumber + number.substring(1);

			// One search per contact. The exact JID is picked from the results because the search
			// may return other users. An XMPPException ends the whole sync without
			// SYNCHRONIZE_SUCCESS.
			BuddyListItem user = searchUsers(number, "user").get(number + "@" + BasicInfo.serviceName);
			if (user != null)
				addEntry(user.getData(0), name, user.getData(6));
			else
				saveBuddy("-1", name, number, "", false);

			// progressCount counts from 1, so the last broadcast equals contactCount.
			broadcast(new Intent(BasicInfo.ACTION_SYNCHRONIZE_PROGRESS)
					.putExtra("contactCount", contacts.size()).putExtra("progressCount", i + 1));
		}
		broadcast(new Intent(BasicInfo.ACTION_SYNCHRONIZE_SUCCESS));
		sendRosterList();
	}

	private void requestBuddy(String phoneNumber) throws XMPPException {
		String JID = phoneNumber + "@" + BasicInfo.serviceName;
		// Only an exact match on the number's JID counts.
		BuddyListItem user = searchUsers(phoneNumber, "user").get(JID);
		if (user == null) {
			broadcast(new Intent(BasicInfo.ACTION_CREATE_ENTRY_FAILURE).putExtra("create_entry", JID));
			toast(getString(R.string.failure));
		} else if (addEntry(JID, user.getData(1).equals("") ? phoneNumber : user.getData(1), user.getData(6))) {
			toast(getString(R.string.buddy_has_been_added));
			sendRosterList();
		}
	}

	private void createEntry(String JID, String name) {
		if (addEntry(JID, name, "")) {
			broadcast(new Intent(BasicInfo.ACTION_ENTRIES_ADDED).putExtra("JID", JID));
			sendRosterList();
		}
	}

	/**
	 * A user who adds you is accepted and becomes your buddy too.
	 */
	private void acceptEntry(String JID) {
		// Subscription is granted before the buddy check, so a repeated request from an existing
		// buddy is still answered.
		Presence subscribed = new Presence(Presence.Type.subscribed);
		subscribed.setTo(JID);
		connection.sendPacket(subscribed);
		if (isBuddy(JID))
			return;

		// Falls back to the JID's user part when the vCard gives no full name.
		String name = BasicInfo.jidToUserName(JID);
		String email = "";
		try {
			VCard vCard = new VCard();
			vCard.load(connection, JID);
			if (vCard.getField("FN") != null)
				name = vCard.getField("FN");
			if (vCard.getEmailHome() != null)
				email = vCard.getEmailHome();
		} catch (XMPPException e) {
			Log.e(TAG, "no vCard of " + JID, e);
		}
		if (addEntry(JID, name, email)) {
			notify(BasicInfo.NOTIFY_ENTRY, getString(R.string.buddy_has_been_added), name, new Intent(this, LiveGeeActivity.class));
			sendRosterList();
		}
	}

	private void deleteBuddy(ArrayList<DeleteListItem> items) {
		for (DeleteListItem item : items) {
			// Only rows whose data 5 the delete screen set to "true" are removed.
			if (!Boolean.parseBoolean(item.getData(5)))
				continue;
			String JID = item.getData(0);
			try {
				// Contact rows have no roster entry, so only the database row goes. If removeEntry
				// throws, the row stays, REMOVE_ENTRY_FAILURE names the JID and the loop goes on.
				RosterEntry entry = connection.getRoster().getEntry(JID);
				if (entry != null)
					connection.getRoster().removeEntry(entry);
				// Contact rows all share JID -1, so they are told apart by name.
				if (JID.equals("-1"))
					mDatabase.execSQL("delete from " + LiveGeeDatabase.TABLE_BUDDY + " where JID = '-1' and NAME = ?", new Object[] { item.getData(1) });
				else
					mDatabase.execSQL("delete from " + LiveGeeDatabase.TABLE_BUDDY + " where JID = ?", new Object[] { JID });
			} catch (XMPPException e) {
				Log.e(TAG, "remove entry failed", e);
				broadcast(new Intent(BasicInfo.ACTION_REMOVE_ENTRY_FAILURE).putExtra("remove_entry", JID));
			}
		}
		// Sent once after all items, including any that failed.
		broadcast(new Intent(BasicInfo.ACTION_DELETE_BUDDY));
		sendRosterList();
	}

	/**********************************************************
	 * Messages
	 **********************************************************/
	private void sendMessage(String receiverJID, String body, String msgDate) {
		// Starts as the failure intent; its action is switched only after the packet is sent.
		Intent result = new Intent(BasicInfo.ACTION_SEND_MESSAGE_FAILURE);
		if (isLogin()) {
			Message message = new Message(receiverJID, Message.Type.chat);
			message.setBody(body);
			connection.sendPacket(message);
			// The stored row is found by conversation and the MSG_DATE the screen wrote it under,
			// then marked sent.
			mDatabase.execSQL("update " + LiveGeeDatabase.TABLE_MESSAGE + " set SEND_YN = 'true' where GROUP_JID = ? and MSG_DATE = ?",
					new Object[] { receiverJID, msgDate });
			result.setAction(BasicInfo.ACTION_SEND_MESSAGE_SUCCESS);
		}
		broadcast(result.putExtra("groupJID", receiverJID));
	}

	/**
	 * Sends again what was typed while the connection was down (contact cards send their CONTACT
	 * text).
	 */
	private void resendMessages() {
		ArrayList<FailedMessageItem> items = new ArrayList<FailedMessageItem>();
		// Only the user's own unsent messages, oldest first by _id.
		Cursor c = mDatabase.rawQuery("select _id, GROUP_JID, MSG, MSG_DATE, MSG_TYPE, CONTACT from " + LiveGeeDatabase.TABLE_MESSAGE
				+ " where SEND_YN = 'false' and SENDER_JID = ? order by _id", new String[] { BasicInfo.getJID(this) });
		while (c != null && c.moveToNext()) {
			String msg = BasicInfo.TYPE_CONTACT.equals(c.getString(4)) ? c.getString(5) : c.getString(2);
			items.add(new FailedMessageItem(c.getString(0), c.getString(1), msg, c.getString(3)));
		}
		if (c != null)
			c.close();
		// Runs right after login, so each send normally succeeds, and the stored MSG_DATE marks
		// the same row as sent.
		for (FailedMessageItem item : items)
			sendMessage(item.getData(1), item.getData(2), item.getData(3));
	}

	/**
	 * incoming: the buddy sent it; else the user did (SENDER_NAME is then the phone number, as
	 * MessageActivity stores it).
	 */
	private void insertMessage(String groupJID, boolean incoming, String msg, String msgType,
			String streamID, String fileName, String filePath, String contact) {
		String groupName = buddyName(groupJID);
		String senderJID = incoming ? groupJID : BasicInfo.getJID(this);
		String senderName = incoming ? groupName : BasicInfo.loadUsernamePreferences(this);
		// Own messages are always read; a buddy's is read only while its conversation is open.
		// With openGroupJID null, every incoming message is stored unread and notifies.
		boolean read = !incoming || groupJID.equals(openGroupJID);
		// SEND_YN is "true" because the message is already sent or received, and MSG_DATE is the
		// local time now, not the sender's.
		mDatabase.execSQL("insert into " + LiveGeeDatabase.TABLE_MESSAGE
				+ "(GROUP_JID, GROUP_NAME, SENDER_JID, SENDER_NAME, MSG, MSG_DATE, MSG_TYPE, READ_YN,"
				+ " FILE_STREAM_ID, FILE_NAME, FILE_PATH, SEND_YN, CONTACT) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'true', ?)",
				new Object[] { groupJID, groupName, senderJID, senderName, msg, BasicInfo.getTime(), msgType,
						String.valueOf(read), streamID, fileName, filePath, contact });
		// Tells any open screen to reload this conversation.
		broadcast(new Intent(BasicInfo.ACTION_REQUEST_MESSAGE).putExtra("groupJID", groupJID));

		if (!read) {
			Intent open = new Intent(this, MessageActivity.class);
			open.putExtra("groupJID", groupJID);
			open.putExtra("groupName", groupName);
			// All messages share NOTIFY_MESSAGE, so a newer one replaces the previous
			// notification.
			notify(BasicInfo.NOTIFY_MESSAGE, senderName, msg, open);
		}
	}

	private void receiveMessage(Message message) {
		String body = message.getBody();
		// A chat packet without a body is ignored.
		if (body == null)
			return;
		String from = StringUtils.parseBareAddress(message.getFrom());
		String msg = body;
		String msgType = BasicInfo.TYPE_CHATTING;
		String contact = "";
		if (body.startsWith("[contact]")) {
			// "[contact]#ID$type$value..." as SendContactActivity sends it; the name is shown
			msgType = BasicInfo.TYPE_CONTACT;
			contact = body;
			// Example: "[contact]#1$name$X#2$phone$5" splits into "", "1$name$X" and "2$phone$5",
			// and the text after the last "$" of the name entry gives "X". Without a name entry
			// the whole body stays the text.
			for (String entry : body.substring("[contact]".length()).split("#")) {
				if (entry.contains("$name$"))
					msg = entry.substring(entry.lastIndexOf("$") + 1);
			}
		}
		insertMessage(from, true, msg, msgType, "", "", "", contact);
	}

	/**********************************************************
	 * Files
	 **********************************************************/
	private void sendFile(String receiverJID, String path, String fileName) {
		// With no live presence the receiver's full JID falls back to the app's resource.
		Presence presence = connection.getRoster().getPresence(receiverJID);
		OutgoingFileTransfer transfer = new FileTransferManager(connection).createOutgoingFileTransfer(
				presence.getFrom() != null ? presence.getFrom() : receiverJID + "/" + RESOURCE);
		// The stream ID ties together the message row, the progress broadcasts and cancel_file.
		String streamID = transfer.getStreamID();
		// Stored before sending, so the message shows even if sendFile throws.
		insertMessage(receiverJID, false, fileName,
				BasicInfo.TYPE_FILE_UPLOAD, streamID, fileName, path, "");
		try {
			// Smack's sendFile returns once the transfer has started in its own thread;
			// watchTransfer follows it from there.
			transfer.sendFile(new File(path + fileName), fileName);
		} catch (XMPPException e) {
			Log.e(TAG, "send file failed", e);
		}
		// Watched even after an exception, so the screen sees the transfer's final state. Uploads
		// pass no groupJID, so their row is never updated.
		watchTransfer(streamID, transfer, BasicInfo.TYPE_FILE_UPLOAD, null);
	}

	private void receiveFileOffer(FileTransferRequest request) {
		synchronized (fileOffers) {
			fileOffers.put(request.getStreamID(), request);
		}
		String from = StringUtils.parseBareAddress(request.getRequestor());
		// FILE_PATH stays empty until the download completes.
		insertMessage(from, true, request.getFileName(), BasicInfo.TYPE_FILE_DOWNLOAD,
				request.getStreamID(), request.getFileName(), "", "");
	}

	private void requestFile(String streamID) throws XMPPException {
		FileTransferRequest request;
		synchronized (fileOffers) {
			// Removed, so a second request for the same stream does nothing.
			request = fileOffers.remove(streamID);
		}
		if (request == null)
			return;
		new File(BasicInfo.FOLDER_DOWNLOAD).mkdirs();
		IncomingFileTransfer transfer = request.accept();
		transfer.recieveFile(new File(BasicInfo.FOLDER_DOWNLOAD + request.getFileName()));
		// The groupJID lets the finished download update its message row and reload the
		// conversation.
		watchTransfer(streamID, transfer, BasicInfo.TYPE_FILE_DOWNLOAD, StringUtils.parseBareAddress(request.getRequestor()));
	}

	private void cancelFile(String streamID) {
		FileTransfer transfer;
		synchronized (fileTransfers) {
			transfer = fileTransfers.get(streamID);
		}
		// A running transfer is cancelled, and its watcher reports the end. An offer not yet
		// accepted is rejected, and a cancelled item is broadcast at once because no watcher
		// exists for it.
		if (transfer != null) {
			transfer.cancel();
		} else {
			FileTransferRequest request;
			synchronized (fileOffers) {
				request = fileOffers.remove(streamID);
			}
			if (request != null)
				request.reject();
			// Same field order as in watchTransfer (stream ID, name, size, written, percent,
			// status, done, type), here with done "true" and an empty type.
			broadcast(new Intent(BasicInfo.ACTION_FILE_TRANSFER).putExtra("fileTransferItem",
					new FileTransferItem(streamID, "", "0", "0", "0", FileTransfer.Status.cancelled.toString(), "true", "")));
		}
	}

	/**
	 * Broadcasts the transfer's progress until it ends; a finished download gets its FILE_PATH.
	 */
	private void watchTransfer(final String streamID, final FileTransfer transfer, final String type, final String groupJID) {
		synchronized (fileTransfers) {
			fileTransfers.put(streamID, transfer);
		}
		// One polling thread per transfer, so a long transfer does not hold up the worker.
		new Thread(new Runnable() {
			public void run() {
				boolean done;
				do {
					try {
						// Polls every 200 ms, so a 10-second transfer sends about 50 progress
						// broadcasts.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
					// done is read before the broadcast, so the last broadcast carries done "true"
					// with the final status.
					done = transfer.isDone();
					broadcast(new Intent(BasicInfo.ACTION_FILE_TRANSFER).putExtra("fileTransferItem", new FileTransferItem(streamID,
							transfer.getFileName(), String.valueOf(transfer.getFileSize()), String.valueOf(transfer.getAmountWritten()),
							String.valueOf((int) (transfer.getProgress() * 100)), transfer.getStatus().toString(), String.valueOf(done), type)));
				} while (!done);

				synchronized (fileTransfers) {
					fileTransfers.remove(streamID);
				}
				// Only downloads pass a groupJID. A complete one gets the download folder as
				// FILE_PATH and its stream ID cleared.
				if (groupJID != null && transfer.getStatus() == FileTransfer.Status.complete) {
					mDatabase.execSQL("update " + LiveGeeDatabase.TABLE_MESSAGE + " set FILE_PATH = ?, FILE_STREAM_ID = '' where FILE_STREAM_ID = ?",
							new Object[] { BasicInfo.FOLDER_DOWNLOAD, streamID });
					broadcast(new Intent(BasicInfo.ACTION_REQUEST_MESSAGE).putExtra("groupJID", groupJID));
				}
			}
		}).start();
	}

	/**********************************************************
	 * Broadcasts and notifications
	 **********************************************************/
	private void broadcast(final Intent intent) {
		// Posted to the main thread, so broadcasts go out in the order they were made, whichever
		// thread made them.
		handler.post(new Runnable() {
			public void run() {
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * Shown only while a screen of the app is in front.
	 */
	private void toast(final String text) {
		handler.post(new Runnable() {
			public void run() {
				// activityOn is read here on the main thread, where onStartCommand writes it.
				if (activityOn)
					Toast.makeText(LiveGeeService.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void notifyLogin() {
		notify(BasicInfo.NOTIFY_LOGIN, getString(R.string.app_name), getString(R.string.livegee_server_is_connected),
				new Intent(this, LoginActivity.class));
	}

	private void notify(int id, String title, String text, Intent intent) {
		// The notification id doubles as the request code, so each kind keeps its own
		// PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras, such as the groupJID of the
		// latest message.
		PendingIntent pending = PendingIntent.getActivity(this, id, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this, TAG).setSmallIcon(R.drawable.icon)
				.setContentTitle(title).setContentText(text).setContentIntent(pending)
				.setOngoing(id == BasicInfo.NOTIFY_LOGIN).setAutoCancel(id != BasicInfo.NOTIFY_LOGIN).build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(id, notification);
	}

	private void cancelNotification(int id) {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(id);
	}
}
