/*
 * Plays one launch end to end and dumps the result for a person to look at. It asserts nothing, so
 * it passes whatever screen ends on top. The server is stopped in finally even when drawing or
 * writing the file throws, which leaves port 80 free.
 */
package com.seldevo.findcar;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import server.RideServer;

/**
 * The start of the app, as Android would run it (left out of the plain test run; `mvn -B test -Dtest=Start`):
 * starts the ride server stand-in, opens SplashActivity by the launcher intent and plays Android's part for a set
 * time, then prints the top screen's class and texts and writes its screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * The time handed to host.run before the top screen is read.
	 */
	private static final long RUN_MILLIS = 8000;

	@Test
	public void start() throws Exception {
		RideServer server = RideServer.start(80, Paths.get("stubs/server/www"));
		try {
			Host host = new Host();
			host.launch();
			host.run(RUN_MILLIS);
			Activity top = host.top();
			System.out.println("Top screen: " + top.getClass().getName());
			View root = top.getWindow().getDecorView();
			printTexts(root);
			// The decor view is laid out by then, so its width and height size the bitmap. NATIVE
			// graphics mode is what makes draw produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream("target/start.png")) {
				// PNG is lossless, so the quality of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start.png");
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the view tree depth first in child order and prints every shown TextView with text,
	 * which includes buttons and edit fields since they extend TextView.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
