/*
 * Starts LoginActivity from the package's launch intent, checks the first-run login screen, and
 * draws its decor view to a PNG. Native graphics mode makes the drawing produce real pixels. The
 * file path comes from the livegee.png system property, with target/login.png as the default.
 */
package org.calrorio.livegee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: LoginActivity launched as Android launches the app, its screen written to a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestCase {

	@Test
	public void launcherShowsTheLoginScreen() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName())).setup().get();
		// pump() lets the screen's startup work settle before its views are checked.
		pump();

		// no saved number and no SIM number: the country code comes from the spinner
		Spinner spinner = login.findViewById(R.id.countryNumberSpinner);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// Each country entry shows its calling code in parentheses after a plus sign.
		assertTrue(spinner.getSelectedItem().toString().contains("(+"));
		assertEquals("Auto login", ((CheckBox) login.findViewById(R.id.autologinCheck)).getText().toString());
		assertEquals("Create account", ((Button) login.findViewById(R.id.createBtn)).getText().toString());
		assertTrue(login.findViewById(R.id.loginImageBtn).isShown());
		assertEquals("Phone number", ((TextView) login.findViewById(R.id.phoneNumberEdit)).getHint().toString());

		View screen = login.getWindow().getDecorView();
		// The bitmap takes the size of the laid-out window, so the decor view must have been
		// measured by setup().
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("livegee.png", "target/login.png"))) {
			// PNG is lossless, so the quality argument 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
