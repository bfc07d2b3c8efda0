/*
 * Drives the account screens through Robolectric against a live XMPP server. The tests sign up and
 * check the result with a separate Smack connection, log in with a wrong and then a right password
 * before auto-login, and read and edit the profile. Each account uses a fresh random number. Each
 * asynchronous result is awaited with waitFor, which pumps queued service commands and the main
 * looper until a condition holds or 30 seconds pass.
 */
package org.calrorio.livegee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Iterator;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * Creating an account, logging in, auto-login and the profile, against ejabberd.
 */
public class AccountTest extends AppTestCase {

	/**
	 * Walks every entry and selects each one whose label ends in "(+82)", so if several match, the
	 * last one stays selected. With no match, the spinner keeps its current selection.
	 */
	private static void selectKorea(Spinner spinner) {
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i).toString().endsWith("(+82)"))
				spinner.setSelection(i);
	}

	/**
	 * Looks the view up by id on the given activity and casts it, so the id must name an EditText
	 * on that screen or the cast fails.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Signs up with the local form of a fresh number: for 821012345678, "0" plus substring(2)
	 * types 01012345678. A first click without a name must show the name prompt and start no
	 * service. With a name, the screen must finish and ask the user to log in. The user must then
	 * be findable through search, and a second sign-up with the same digits minus the 0 must be
	 * refused.
	 */
	@Test
	public void createAccountRegistersAFindableUserAndRefusesMistakes() throws Exception {
		String number = newNumber();
		CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		selectKorea((Spinner) create.findViewById(R.id.countryNumberSpinner));
		type(create, R.id.emailEdit, "kim@example.org");
		type(create, R.id.phoneNumberEdit, "0" + number.substring(2));
		type(create, R.id.passwordEdit, PASSWORD);
		type(create, R.id.confirmPasswordEdit, PASSWORD);

		// Runs the service commands and main-thread work queued while the screen was set up, so
		// the null check after the first click sees only what that click started.
		pump();
		create.findViewById(R.id.createImageBtn).performClick();
		assertEquals(app.getString(R.string.enter_your_name), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());

		type(create, R.id.nameEdit, "Kim");
		create.findViewById(R.id.createImageBtn).performClick();
		waitFor("account creation", create::isFinishing);
		assertEquals(app.getString(R.string.please_login), ShadowToast.getTextOfLatestToast());

		// the server knows the user, and search finds it by name with its e-mail
		XMPPConnection other = register(newNumber(), "Other");
		UserSearchManager search = new UserSearchManager(other);
		Form answer = search.getSearchForm("search.geotouch").createAnswerForm();
		// The search uses the international form, expecting the app to have registered the account
		// under that name.
		answer.setAnswer("user", number);
		Iterator<ReportedData.Row> rows = search.getSearchResults(answer, "search.geotouch").getRows();
		// Only the first row is read; next() throws if the search found nobody.
		ReportedData.Row row = rows.next();
		assertEquals("Kim", row.getValues("fn").next());
		assertEquals("kim@example.org", row.getValues("email").next());

		// the same number again, typed without the leading 0
		CreateAccountActivity again = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
		selectKorea((Spinner) again.findViewById(R.id.countryNumberSpinner));
		type(again, R.id.nameEdit, "Lee");
		type(again, R.id.phoneNumberEdit, number.substring(2));
		// The password here does not matter, since the refusal is expected for the taken number
		// alone.
		type(again, R.id.passwordEdit, "x");
		type(again, R.id.confirmPasswordEdit, "x");
		again.findViewById(R.id.createImageBtn).performClick();
		String taken = app.getString(R.string.account_already_exists_please_try_a_different_phone_number);
		// The toast comes only after a server round trip, so it is polled rather than read right
		// after the click.
		waitFor("the failure", () -> taken.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Status and message are saved before the login screen starts, so the buddy list opened
	 * afterwards must show them. A wrong password must be refused with a toast. The right one must
	 * finish the login screen, start the buddy list and save the user name in international form.
	 */
	@Test
	public void loginRefusesAWrongPasswordThenOpensTheBuddyListAndLogsInAutomatically() throws Exception {
		String number = newNumber();
		// The account is made directly on the server and its connection dropped at once, so the
		// test holds no session for it.
		register(number, "Park").disconnect();
		BasicInfo.saveStatusPreferences(app, "status_away");
		BasicInfo.saveStatusMsgPreferences(app, "back at five");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		pump();
		selectKorea((Spinner) login.findViewById(R.id.countryNumberSpinner));
		type(login, R.id.phoneNumberEdit, "0" + number.substring(2));
		type(login, R.id.passwordEdit, "wrong");
		login.findViewById(R.id.loginImageBtn).performClick();
		String invalid = app.getString(R.string.invalid_phone_number_or_password);
		waitFor("the refusal", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));

		type(login, R.id.phoneNumberEdit, number.substring(2)); // without the leading 0
		type(login, R.id.passwordEdit, PASSWORD);
		login.findViewById(R.id.loginImageBtn).performClick();
		waitFor("the buddy list", login::isFinishing);
		// Takes the intent the login screen started and builds the buddy list from it, as Android
		// would on the way there.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(LiveGeeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(number, BasicInfo.loadUsernamePreferences(app));
		// the header shows the saved status and message
		LiveGeeActivity buddies = Robolectric.buildActivity(LiveGeeActivity.class, next).setup().get();
		waitFor("the status message", () -> "back at five".equals(((TextView) buddies.findViewById(R.id.statusMsgText)).getText().toString()));
		// The icon is compared by the resource id its drawable was created from, which Robolectric
		// records.
		assertEquals(R.drawable.status_away_48x48,
				shadowOf(((ImageButton) buddies.findViewById(R.id.statusIconImageBtn)).getDrawable()).getCreatedFromResId());

		// auto-login was checked: the launcher goes straight on
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waitFor("auto-login", again::isFinishing);
		assertEquals("0" + number.substring(2), ((TextView) again.findViewById(R.id.phoneNumberEdit)).getText().toString());
	}

	/**
	 * Logs in a user registered as Choi with an e-mail built from that name, then waits for the
	 * profile to load the account. Edits to nickname, e-mail and homepage must be saved by the
	 * update button and loaded back by a new profile screen.
	 */
	@Test
	public void profileShowsTheAccountAndKeepsEdits() throws Exception {
		String number = newNumber();
		register(number, "Choi").disconnect();
		login(number);
		UpdateAccountActivity profile = Robolectric.buildActivity(UpdateAccountActivity.class).setup().get();
		waitFor("the account", () -> ((TextView) profile.findViewById(R.id.nameText)).getText().toString().equals("Choi"));
		assertEquals(number, ((TextView) profile.findViewById(R.id.phoneNumberText)).getText().toString());
		assertEquals("choi@example.org", ((TextView) profile.findViewById(R.id.emailText)).getText().toString());

		type(profile, R.id.nicknameEdit, "choco");
		type(profile, R.id.emailEdit, "c@example.org");
		type(profile, R.id.homepage_urlEdit, "http://example.org/choi");
		profile.findViewById(R.id.updateImageBtn).performClick();
		waitFor("the update", profile::isFinishing);

		UpdateAccountActivity reopened = Robolectric.buildActivity(UpdateAccountActivity.class).setup().get();
		// Each profile screen loads asynchronously, so the reopened one is polled until the
		// nickname appears before the other fields are compared.
		waitFor("the vCard", () -> ((TextView) reopened.findViewById(R.id.nicknameEdit)).getText().toString().equals("choco"));
		assertEquals("c@example.org", ((TextView) reopened.findViewById(R.id.emailEdit)).getText().toString());
		assertEquals("http://example.org/choi", ((TextView) reopened.findViewById(R.id.homepage_urlEdit)).getText().toString());
	}
}
