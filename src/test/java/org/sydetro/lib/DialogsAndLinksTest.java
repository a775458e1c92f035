/*
 * Tests, under Robolectric, that drive LBHelper and the JNI bridge classes the way native code
 * would, mostly through NativeHost.callStatic, and then check the dialogs, views, started intents
 * and native callbacks that follow. setUp gives each test a fresh LBActivity and an empty
 * NativeHost call record. The helpers run the main looper before they assert, because the UI work
 * is posted rather than done in place. editBox and editResult work as a pair: the first opens the
 * edit dialog and returns its private EditText, and the second waits for the native result
 * callback and decodes it.
 */
package org.sydetro.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.sydetro.host.NativeHost;
import org.sydetro.lib.Preferences.LBAppPreferencesHandle;
import org.sydetro.lib.jni.LBAppiraterJni;
import org.sydetro.lib.jni.LBProductHandlerJni;
import org.sydetro.lib.jni.LBStandaloneProductHandlerJni;
import org.sydetro.lib.ui.Modal;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogsAndLinksTest {

	private LBActivity m_activity;

	@Before
	public void setUp() {
		// The call record is cleared before the activity is built, so native calls made during
		// activity setup still count in this test, but nothing from an earlier test does.
		NativeHost.clear();
		m_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
	}

	/**
	 * Reads a private field by reflection from the object's own runtime class only, not from its
	 * superclasses; the unchecked cast means a wrong type fails where the caller assigns the
	 * result.
	 */
	private static <T> T field(Object p_object, String p_name) throws Exception {
		Field v_field = p_object.getClass().getDeclaredField(p_name);
		v_field.setAccessible(true);
		return (T) v_field.get(p_object);
	}

	/**
	 * Runs everything queued on the main looper, so dialogs, visibility changes and click handlers
	 * posted by the code under test have happened before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next recorded started intent off Robolectric's list, so repeated calls see later
	 * launches; null means nothing was launched, and some tests rely on that.
	 */
	private Intent started() {
		return shadowOf(m_activity).getNextStartedActivity();
	}

	/**
	 * Idles first so the dialog posted by the preceding call is already showing; title and message
	 * go through String.valueOf, so a missing one compares as "null".
	 */
	private static AlertDialog latest(String p_title, String p_message) {
		idle();
		AlertDialog v_dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(v_dialog.isShowing());
		assertEquals(p_title, String.valueOf(shadowOf(v_dialog).getTitle()));
		assertEquals(p_message, String.valueOf(shadowOf(v_dialog).getMessage()));
		return v_dialog;
	}

	/**
	 * Idles after the click so that dismissal and any work the button handler posted are done
	 * before the caller asserts.
	 */
	private static void click(AlertDialog p_dialog, int p_button) {
		p_dialog.getButton(p_button).performClick();
		idle();
	}

	/**
	 * Opens the edit dialog as native code would, passing the text, input mode, flag and maxLength
	 * through and fixing the other arguments, then checks that the latest dialog is a showing
	 * LBEditBoxDialog.
	 */
	private static EditText editBox(String p_text, int p_mode, int p_flag, int p_maxLength) throws Exception {
		NativeHost.callStatic(LBHelper.class, "showEditTextDialog", "Arial", p_text, p_mode, p_flag, 1, p_maxLength, 100f, 100f, 40f, 300f, 20f);
		idle();
		Dialog v_dialog = ShadowDialog.getLatestDialog();
		assertTrue(v_dialog instanceof LBEditBoxDialog && v_dialog.isShowing());
		return field(v_dialog, "mInputEditText");
	}

	/**
	 * Waits up to 5000 ms for the native result and requires it on a thread whose name starts with
	 * GLThread, with the dialog already closed; the first argument is raw bytes, decoded here as
	 * UTF-8.
	 */
	private static String editResult() throws Exception {
		NativeHost.Call v_call = NativeHost.await("nativeSetEditTextDialogResult", 5000);
		assertTrue(v_call.thread, v_call.thread.startsWith("GLThread"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		return new String((byte[]) v_call.arg(0), StandardCharsets.UTF_8);
	}

	@Test
	public void imeActionHandsTheTextToNativeCode() throws Exception {
		// The non-ASCII text checks that the UTF-8 bytes sent to native code decode back to the
		// same string.
		editBox("Olá, 世界", 6, 3, 0).onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Olá, 世界", editResult());
	}

	@Test
	public void backKeyHandsTheTextLimitedToMaxLength() throws Exception {
		// With maxLength 5 the 7-character "ñandúes" is cut to "ñandú", which is 5 characters but
		// 7 UTF-8 bytes, so the limit applies to characters; the back key is sent before the IME
		// sees it.
		EditText v_edit = editBox("", 0, 4, 5);
		v_edit.setText("ñandúes");
		v_edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("ñandú", editResult());
	}

	@Test
	public void inputModeAndFlagSetTheInputType() throws Exception {
		// Expected mappings: mode 1 with flag 2 gives an email field with capitalised words, mode
		// 6 with flag 0 a password field, and mode 5 with flag 9 a signed decimal number.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
			editBox("", 1, 2, 0).getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, editBox("", 6, 0, 0).getInputType());
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
			editBox("", 5, 9, 0).getInputType());
	}

	@Test
	public void showDialogClosesOnOk() throws Exception {
		NativeHost.callStatic(LBHelper.class, "showDialog", "Title", "Message");
		AlertDialog v_dialog = latest("Title", "Message");
		click(v_dialog, BUTTON_POSITIVE);
		assertFalse(v_dialog.isShowing());
	}

	@Test
	public void uncancelableDialogsStayOnBack() throws Exception {
		// Pressing back must leave both uncancelable dialogs showing; showInvalidLicense is called
		// straight from Java, and latest() still idles for it.
		NativeHost.callStatic(LBHelper.class, "showUncancelableDialog", "Wait", "Working");
		AlertDialog v_dialog = latest("Wait", "Working");
		v_dialog.onBackPressed();
		assertTrue(v_dialog.isShowing());
		LBHelper.showInvalidLicense();
		v_dialog = latest("Sydetro", "This copy's license is no longer valid.");
		v_dialog.onBackPressed();
		assertTrue(v_dialog.isShowing());
	}

	@Test
	public void dolbyAlertShowsWhileDolbyIsOnAndNotYetAnswered() throws Exception {
		// dolby.ds.state is not set yet, so this first call must show no dialog.
		NativeHost.callStatic(LBHelper.class, "showDolbyEnabledAlert", "EN-US");
		idle();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		ShadowSystemProperties.override("dolby.ds.state", "on");
		ResolveInfo v_settings = new ResolveInfo();
		v_settings.activityInfo = new ActivityInfo();
		v_settings.activityInfo.packageName = "com.android.settings";
		v_settings.activityInfo.name = "Settings";
		// A settings activity is registered so that the ACTION_SETTINGS intent started by the
		// positive button resolves.
		shadowOf(m_activity.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), v_settings);
		// Each case holds a language code, in varied letter case, then the expected message start,
		// the positive label and the negative label.
		String[][] v_cases = {{"EN-US", "Dolby audio is on.", "Settings", "Not now"},
			{"es-mx", "El audio Dolby está activado.", "Configuración", "Ahora no"},
			{"PT-BR", "O áudio Dolby está ativado.", "Configurações", "Agora não"}};
		for (int i = 0; i < v_cases.length; i++) {
			// The answered flag is reset each round so the alert shows again; without it, only the
			// first case would get a dialog.
			LBAppPreferencesHandle.saveDolbyConfiguration(m_activity, false);
			NativeHost.callStatic(LBHelper.class, "showDolbyEnabledAlert", v_cases[i][0]);
			idle();
			AlertDialog v_dialog = ShadowAlertDialog.getLatestAlertDialog();
			String v_message = String.valueOf(shadowOf(v_dialog).getMessage());
			assertTrue(v_message, v_message.startsWith(v_cases[i][1]) && v_message.contains(" Sydetro,"));
			assertEquals(v_cases[i][2], v_dialog.getButton(BUTTON_POSITIVE).getText().toString());
			assertEquals(v_cases[i][3], v_dialog.getButton(BUTTON_NEGATIVE).getText().toString());
			// Only case 1 presses Settings; either button must store the answer as true, and only
			// the positive one starts the settings activity.
			click(v_dialog, i == 1 ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
			assertTrue(LBAppPreferencesHandle.getDolbyConfiguration(m_activity));
			Intent v_started = started();
			assertEquals(i == 1 ? Settings.ACTION_SETTINGS : null, v_started == null ? null : v_started.getAction());
		}
		// After the last answer was stored, this call adds no dialog, so the total stays at the
		// three from the loop.
		NativeHost.callStatic(LBHelper.class, "showDolbyEnabledAlert", "EN-US");
		idle();
		assertEquals(3, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void uninstallConfirmationOkTellsNativeCode() {
		// NativeHost is not cleared between the two rounds, so the count is cumulative: 0 after
		// Cancel and 1 after the later OK.
		for (int v_button : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
			LBProductHandlerJni.showUninstallConfirmation("Uninstall", "Remove?", "OK", "Cancel");
			AlertDialog v_dialog = latest("Uninstall", "Remove?");
			click(v_dialog, v_button);
			assertFalse(v_dialog.isShowing());
			assertEquals(v_button == BUTTON_POSITIVE ? 1 : 0, NativeHost.calls("onUninstallOK").size());
		}
	}

	@Test
	public void loadingIndicatorBlocksTouchesWhileShown() throws Exception {
		// Touches go to the Modal's parent frame, which holds both the Modal and the GL surface.
		Modal v_modal = field(m_activity, "mModal");
		ViewGroup v_frame = (ViewGroup) v_modal.getParent();
		AtomicInteger v_glTouches = new AtomicInteger();
		// The listener counts each touch that reaches the surface and consumes it.
		m_activity.getSurfaceView().setOnTouchListener((v, e) -> v_glTouches.incrementAndGet() > 0);
		LBHelper.showActivityIndicator();
		// Two shows followed by one hide must leave the indicator GONE, so shows are not counted
		// against hides.
		LBHelper.showActivityIndicator();
		idle();
		assertEquals(View.VISIBLE, v_modal.getVisibility());
		long v_now = SystemClock.uptimeMillis();
		// While the Modal is visible the touch must stop at it; after the hide, the same touch
		// reaches the surface once.
		v_frame.dispatchTouchEvent(MotionEvent.obtain(v_now, v_now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(0, v_glTouches.get());
		LBHelper.hideActivityIndicator();
		idle();
		assertEquals(View.GONE, v_modal.getVisibility());
		v_frame.dispatchTouchEvent(MotionEvent.obtain(v_now, v_now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(1, v_glTouches.get());
	}

	@Test
	public void splashHidesAndOrientationLocks() throws Exception {
		View v_splash = field(m_activity, "mSplashView");
		assertNotNull(v_splash.getParent());
		NativeHost.callStatic(LBHelper.class, "hideSplashScreen");
		idle();
		assertNull(v_splash.getParent());
		NativeHost.callStatic(LBHelper.class, "setLockOrientation", true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, m_activity.getRequestedOrientation());
		NativeHost.callStatic(LBHelper.class, "setLockOrientation", false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, m_activity.getRequestedOrientation());
	}

	@Test
	public void urlsAndPdfsOpenInViewers() throws Exception {
		// Both links go out as ACTION_VIEW; loadPDF turns the plain path into a file: URI typed
		// application/pdf.
		LBHelper.openUrl("https://example.org/help");
		Intent v_intent = started();
		assertEquals(Intent.ACTION_VIEW, v_intent.getAction());
		assertEquals("https://example.org/help", v_intent.getDataString());
		NativeHost.callStatic(LBHelper.class, "loadPDF", "/sdcard/books/guide.pdf");
		v_intent = started();
		assertEquals(Intent.ACTION_VIEW, v_intent.getAction());
		assertEquals("file:///sdcard/books/guide.pdf", v_intent.getDataString());
		assertEquals("application/pdf", v_intent.getType());
	}

	@Test
	public void storePagesOpenWithTheDevicesPrefix() throws Exception {
		// A bare package name gets the prefix, a full market URL passes through unchanged, rateApp
		// uses this app's own package and reports to native code, and an Amazon manufacturer
		// switches to the amzn scheme.
		assertEquals("market://details?id=", LBHelper.getStoreURLPreffix());
		LBStandaloneProductHandlerJni.openStoreUrl("com.example.reader");
		assertEquals("market://details?id=com.example.reader", started().getDataString());
		LBStandaloneProductHandlerJni.openStoreUrl("market://details?id=com.example.other");
		assertEquals("market://details?id=com.example.other", started().getDataString());
		LBAppiraterJni.rateApp();
		assertEquals("market://details?id=org.sydetro.lib", started().getDataString());
		assertNotNull(NativeHost.await("nativeClickedRateApp", 5000));
		ShadowBuild.setManufacturer("Amazon");
		LBStandaloneProductHandlerJni.openStoreUrl("com.example.reader");
		assertEquals("amzn://apps/android?p=com.example.reader", started().getDataString());
	}

	@Test
	public void standaloneAppIsFoundAndOpened() throws Exception {
		// Until the package manager has a launcher activity for the package, it counts as not
		// installed and opening it starts nothing.
		assertFalse(LBStandaloneProductHandlerJni.hasStandaloneAppInstalled("com.example.reader"));
		LBStandaloneProductHandlerJni.openStandaloneApp("com.example.reader");
		assertNull(started());
		ShadowPackageManager v_pm = shadowOf(m_activity.getPackageManager());
		ComponentName v_main = new ComponentName("com.example.reader", "com.example.reader.Main");
		v_pm.addActivityIfNotPresent(v_main);
		IntentFilter v_filter = new IntentFilter(Intent.ACTION_MAIN);
		v_filter.addCategory(Intent.CATEGORY_LAUNCHER);
		v_pm.addIntentFilterForActivity(v_main, v_filter);
		assertTrue(LBStandaloneProductHandlerJni.hasStandaloneAppInstalled("com.example.reader"));
		LBStandaloneProductHandlerJni.openStandaloneApp("com.example.reader");
		assertEquals(v_main, started().getComponent());
	}

	@Test
	public void emailAndHomeScreenOpen() throws Exception {
		NativeHost.callStatic(LBHelper.class, "openEmailActivity");
		Intent v_intent = started();
		assertEquals(Intent.ACTION_SENDTO, v_intent.getAction());
		assertEquals("mailto:", v_intent.getDataString());
		// The home intent carries only FLAG_ACTIVITY_NEW_TASK, since getFlags is compared for
		// exact equality.
		NativeHost.callStatic(LBHelper.class, "goToBackground");
		v_intent = started();
		assertEquals(Intent.ACTION_MAIN, v_intent.getAction());
		assertTrue(v_intent.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, v_intent.getFlags());
	}
}
