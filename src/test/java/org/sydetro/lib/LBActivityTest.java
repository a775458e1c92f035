/*
 * Tests LBActivity startup and threading under Robolectric. It checks the paths that startup hands
 * to native code, which are recorded as NativeHost calls. It also checks the switch to an
 * expansion file when one exists in the OBB directory. Finally, it checks that runOnGLThread work
 * and the back key run on a thread whose name starts with GLThread. setUp clears recorded calls
 * before building the activity, so the calls each test reads come from that startup.
 */
package org.sydetro.lib;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.sydetro.host.NativeHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LBActivityTest {

	private LBActivity m_activity;

	@Before
	public void setUp() {
		NativeHost.clear();
		m_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startHandsThePathsToNativeCode() {
		// Without an expansion file, native code gets the installed package's sourceDir as its APK
		// path.
		assertEquals(m_activity.getApplicationInfo().sourceDir, NativeHost.calls("nativeSetApkPath").get(0).arg(0));
		String v_assetPath = (String) NativeHost.calls("nativeSetExternalAssetPath").get(0).arg(0);
		// The asset path is the package's external files directory followed by assets/, ending in
		// a slash.
		assertTrue(v_assetPath, v_assetPath.endsWith("/Android/data/org.sydetro.lib/files/assets/"));
		// Startup also registers the activity with LBHelper as the main activity.
		assertEquals(m_activity, LBHelper.getMainActivity());
	}

	@Test
	public void startWithAnExpansionFileHandsItToNativeCodeAndServesItsEntries() throws Exception {
		ShadowEnvironment.addExternalDir("sdcard");
		byte[] v_clip = "clip bytes".getBytes(StandardCharsets.UTF_8);
		// The file is named main.1. followed by the package name and .obb, inside the activity's
		// OBB directory.
		File v_obb = new File(m_activity.getObbDir(), "main.1.org.sydetro.lib.obb");
		try (ZipOutputStream v_zip = new ZipOutputStream(new FileOutputStream(v_obb))) {
			ZipEntry v_entry = new ZipEntry("videos/clip.mp4");
			CRC32 v_crc = new CRC32();
			v_crc.update(v_clip);
			// A STORED entry must have its size and CRC set before putNextEntry, or
			// ZipOutputStream throws. Stored bytes stay uncompressed, so they can be read directly
			// at an offset below.
			v_entry.setMethod(ZipEntry.STORED);
			v_entry.setSize(v_clip.length);
			v_entry.setCrc(v_crc.getValue());
			v_zip.putNextEntry(v_entry);
			v_zip.write(v_clip);
		}
		// Cleared so the calls checked next come from the second activity, which is built after
		// the file exists.
		NativeHost.clear();
		Robolectric.buildActivity(LBActivity.class).setup();
		// Native code now gets the OBB path in place of sourceDir.
		assertEquals(v_obb.getAbsolutePath(), NativeHost.calls("nativeSetApkPath").get(0).arg(0));
		AssetFileDescriptor v_fd = LBHelper.getExpansionZipFile().getAssetFileDescriptor("videos/clip.mp4");
		byte[] v_read = new byte[(int) v_fd.getLength()];
		try (FileInputStream v_in = new FileInputStream(v_fd.getFileDescriptor())) {
			// The entry's bytes start at the descriptor's offset inside the OBB file; its length
			// is the 10 bytes of "clip bytes".
			v_in.getChannel().position(v_fd.getStartOffset());
			v_in.read(v_read);
		}
		assertEquals("clip bytes", new String(v_read, StandardCharsets.UTF_8));
	}

	@Test
	public void runOnGLThreadRunsOnTheGLThread() throws Exception {
		final AtomicReference<Thread> v_thread = new AtomicReference<Thread>();
		final CountDownLatch v_ran = new CountDownLatch(1);
		m_activity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				v_thread.set(Thread.currentThread());
				v_ran.countDown();
			}
		});
		// Fails if the runnable has not run within 5 seconds.
		assertTrue(v_ran.await(5, TimeUnit.SECONDS));
		assertTrue(v_thread.get().getName(), v_thread.get().getName().startsWith("GLThread"));
	}

	@Test
	public void backKeyReachesNativeCodeOnTheGLThread() throws Exception {
		m_activity.onBackPressed();
		// The recorded call carries the name of the thread it was made on.
		NativeHost.Call v_call = NativeHost.await("nativeHandleBackPressed", 5000);
		assertNotNull(v_call);
		assertTrue(v_call.thread, v_call.thread.startsWith("GLThread"));
	}
}
