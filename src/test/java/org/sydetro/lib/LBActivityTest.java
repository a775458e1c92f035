package org.sydetro.lib;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
		assertEquals(m_activity.getApplicationInfo().sourceDir, NativeHost.calls("nativeSetApkPath").get(0).arg(0));
		String v_assetPath = (String) NativeHost.calls("nativeSetExternalAssetPath").get(0).arg(0);
		assertTrue(v_assetPath, v_assetPath.endsWith("/Android/data/org.sydetro.lib/files/assets/"));
		assertEquals(m_activity, LBHelper.getMainActivity());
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
		assertTrue(v_ran.await(5, TimeUnit.SECONDS));
		assertTrue(v_thread.get().getName(), v_thread.get().getName().startsWith("GLThread"));
	}

	@Test
	public void backKeyReachesNativeCodeOnTheGLThread() throws Exception {
		m_activity.onBackPressed();
		NativeHost.Call v_call = NativeHost.await("nativeHandleBackPressed", 5000);
		assertNotNull(v_call);
		assertTrue(v_call.thread, v_call.thread.startsWith("GLThread"));
	}
}
