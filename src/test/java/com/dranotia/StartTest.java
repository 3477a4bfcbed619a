/*
 * Covers the app's start. The splash hands over to the main screen after five seconds, and the
 * main screen shows three tabs and the licence dialog. Accepting that dialog stores the choice so
 * later launches skip it; refusing closes the app and it asks again. The first test prints the
 * tabs and dialog text and draws both into target/main-screen.png, which relies on the class's
 * native graphics mode. texts() walks the view tree to collect the tab labels.
 */
package com.dranotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start and the licence. The first test is also the app's start (README): it prints what the
 * main screen shows and draws it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void splashOpensMainScreenWithThreeTabsAfterFiveSeconds() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Four seconds start nothing; the fifth second starts the main screen and finishes the
		// splash.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// The main screen is built from the splash's own intent, as a real launch would be.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		List<String> tabs = texts(main.findViewById(android.R.id.tabs), new ArrayList<String>());
		assertEquals(List.of("Circuits", "Exercises", "Workouts"), tabs);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("Main screen tabs: " + tabs);
		System.out.println("Dialog: " + shadowOf(eula).getTitle() + ": " + shadowOf(eula).getMessage());

		View screen = main.getWindow().getDecorView();
		View dialog = eula.getWindow().getDecorView();
		// The bitmap matches the main window. The dialog is drawn on top, centred by half the size
		// difference: a 480 px screen and a 400 px dialog shift it 40 px.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
		dialog.draw(canvas);
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn: " + png.getAbsolutePath());
	}

	@Test
	public void licenceAcceptedOnceIsRemembered() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		// Accepting leaves the activity open, and a second launch shows no dialog, so the
		// acceptance was stored.
		eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(first.isFinishing());
		// Reset clears the latest-dialog record, so the check below sees only a dialog shown by
		// the new launch.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void licenceRefusedClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// Refusing finishes the activity, and the next launch shows the dialog again.
		eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Collects non-empty TextView texts depth first in child order into the given list and returns
	 * it; empty TextViews are skipped, so only labelled tabs appear.
	 */
	static List<String> texts(View view, List<String> found) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			found.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
}
