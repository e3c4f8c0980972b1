/*
 * Runs the activity under Robolectric with native graphics and checks it through its window:
 * full-screen start, drawn and erased strokes read from screenshot pixels, numbered screenshot
 * saves, saves on pause, the options menu and the background picture. Touches go to the decor view
 * so they reach the drawing panel as a user's would. Background work is awaited by polling toasts,
 * logs or views while idling the main looper.
 */
package com.lorrirex.signature2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * JUnit creates a new test instance for each test method, so each test gets its own
	 * controller.
	 */
	private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
	private final File dir = new File(Environment.getExternalStorageDirectory(), "signature");

	private MainActivity start() {
		return controller.setup().get();
	}

	private void touch(MainActivity activity, int action, float x) {
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
	}

	private MainActivity stroke() {
		MainActivity activity = start();
		// A down at x 50 and a move to x 250, both at y 200, draw a horizontal line through the
		// pixel (150, 200) that the tests sample.
		touch(activity, MotionEvent.ACTION_DOWN, 50);
		touch(activity, MotionEvent.ACTION_MOVE, 250);
		touch(activity, MotionEvent.ACTION_UP, 250);
		return activity;
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, idling the main looper so posted
		// results such as toasts get delivered; on timeout it returns silently and the caller's
		// assertion fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean succeeded() {
		return "Success.".equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startsFullScreenWithoutPicture() {
		MainActivity activity = start();
		assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
		assertNotNull(activity.findViewById(R.id.rlDrawPanel));
		assertEquals("Background file 'signature-bg.png' not found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void drawsStrokes() {
		assertEquals(Color.BLACK, stroke().takeScreenshot().getPixel(150, 200));
	}

	@Test
	public void eraseClearsStrokes() {
		MainActivity activity = stroke();
		activity.findViewById(R.id.erase).performClick();
		assertNotEquals(Color.BLACK, activity.takeScreenshot().getPixel(150, 200));
	}

	@Test
	public void saveTakesTheNextFreeNumberInTheBackground() throws Exception {
		MainActivity activity = start();
		dir.mkdirs();
		new File(dir, "screenshot2.jpg").createNewFile();
		activity.findViewById(R.id.save).performClick();
		// No success toast right after the click shows the save does not complete synchronously.
		assertFalse(succeeded());
		await(this::succeeded);
		assertTrue(new File(dir, "screenshot3.jpg").length() > 0);
		assertEquals(0, new File(dir, "screenshot2.jpg").length());
	}

	@Test
	public void pauseSavesAScreenshot() throws Exception {
		// A plain file in place of the directory makes the first save fail and log under GREC;
		// deleting it lets the second pause save screenshot1.jpg.
		dir.createNewFile();
		start();
		controller.pause();
		await(() -> !ShadowLog.getLogsForTag("GREC").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("GREC").isEmpty());
		dir.delete();
		controller.resume().pause();
		await(this::succeeded);
		assertTrue(new File(dir, "screenshot1.jpg").length() > 0);
	}

	@Test
	public void createsOptionsMenu() {
		MainActivity activity = start();
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new PopupMenu(activity, null).getMenu()));
	}

	@Test
	public void showsBackgroundPicture() throws Exception {
		FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "signature-bg.png"));
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageView background = start().findViewById(R.id.ivBackground);
		await(() -> background.getDrawable() != null);
		assertNotNull(background.getDrawable());
		assertNull(ShadowToast.getLatestToast());
	}
}
