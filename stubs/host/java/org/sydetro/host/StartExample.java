/*
 * The start, run on the Android stand-in (Robolectric) with the native host stand-in: launches
 * LBActivity through create, start and resume, prints the native calls the start made and writes
 * a PNG of the activity's window to target/start.png. Run it with the command in the README; it is
 * outside mvn test's default includes.
 */
package org.sydetro.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.sydetro.lib.LBActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		LBActivity v_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Native calls made by the start:");
		for (NativeHost.Call v_call : NativeHost.calls()) {
			System.out.println("  " + v_call);
		}

		View v_window = v_activity.getWindow().getDecorView();
		Bitmap v_bitmap = Bitmap.createBitmap(v_window.getWidth(), v_window.getHeight(), Bitmap.Config.ARGB_8888);
		v_window.draw(new Canvas(v_bitmap));
		try (FileOutputStream v_out = new FileOutputStream("target/start.png")) {
			v_bitmap.compress(Bitmap.CompressFormat.PNG, 100, v_out);
		}
		System.out.println("Window written to target/start.png (" + v_bitmap.getWidth() + "x" + v_bitmap.getHeight() + ")");
	}
}
