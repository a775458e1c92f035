/*
 * Tests local storage and device queries: a shared data file, user preferences, badges, app
 * preferences, the DB response cache, network status, device and window facts, and the time
 * monitor. setUp marks external storage as mounted and builds the activity before each test. Most
 * tests write through the static Jni or LBHelper entry points. They then read back either through
 * those same entry points or through an object init'ed afresh, which shows the values are not held
 * only by the object that wrote them. @Config qualifiers set the screen size and density for the
 * tests that measure the window.
 */
package org.sydetro.lib;

import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Surface;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.sydetro.host.NativeHost;
import org.sydetro.lib.Preferences.LBAppPreferencesHandle;
import org.sydetro.lib.Preferences.LBAppPreferencesManager;
import org.sydetro.lib.bookshelf.aws.db.DBCache;
import org.sydetro.lib.bookshelf.user.UserPreferencesController;
import org.sydetro.lib.jni.LBBadgesPersistenceJni;
import org.sydetro.lib.jni.LBDBCacheJni;
import org.sydetro.lib.jni.LBNetworkStatusJni;
import org.sydetro.lib.jni.LBUserPreferencesControllerJni;
import org.sydetro.lib.sharedData.SharedDataInterface;
import org.sydetro.lib.util.LBWindowUtil;
import org.sydetro.lib.util.badge.SerializableDTOBadge;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageAndDeviceTest {

	private LBActivity m_activity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NativeHost.clear();
		m_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
	}

	@Test
	public void sharedDataFileKeepsStringsAndListsUntilRemoved() {
		// With nothing stored yet, an empty string and an empty array come back, not null.
		assertEquals("", LBHelper.getStringForKey("user"));
		assertEquals(0, LBHelper.getStringListForKey("books").length);
		LBHelper.setStringForKey("user", "ana");
		LBHelper.setStringListForKey("books", Arrays.asList("b1", "b2"));
		// Setting the same key again replaces "ana" with "bia".
		LBHelper.setStringForKey("user", "bia");
		SharedDataInterface v_fresh = new SharedDataInterface();
		// A new instance init'ed on the activity reads what LBHelper wrote.
		v_fresh.init(m_activity);
		assertEquals("bia", v_fresh.getStringFromMap(null, "user", ""));
		assertArrayEquals(new String[] {"b1", "b2"}, v_fresh.getStringListFromMap(null, "books", null));
		// Removing all items clears string keys and list keys alike.
		LBHelper.removeAllItems();
		assertEquals("", LBHelper.getStringForKey("user"));
		assertEquals(0, LBHelper.getStringListForKey("books").length);
	}

	@Test
	public void userPreferencesKeepTypedValuesAndMaps() {
		// Each getter returns its default while nothing is stored, and a map that does not exist
		// yet also gives the default.
		assertEquals("d", LBUserPreferencesControllerJni.getStringForKey("s", "d"));
		assertTrue(LBUserPreferencesControllerJni.getBoolForKey("b", true));
		assertEquals(7, LBUserPreferencesControllerJni.getIntForKey("i", 7));
		assertEquals(3, LBUserPreferencesControllerJni.getIntFromMap("m", "i", 3));
		LBUserPreferencesControllerJni.setStringForKey("s", "v");
		LBUserPreferencesControllerJni.setBoolForKey("b", false);
		LBUserPreferencesControllerJni.setIntForKey("i", 42);
		// Map m holds an int, a string, a float and a bool under separate keys; map n is separate
		// and keeps its own i.
		LBUserPreferencesControllerJni.saveIntToMap("m", "i", 5);
		LBUserPreferencesControllerJni.saveStringToMap("m", "s", "x");
		LBUserPreferencesControllerJni.saveFloatToMap("m", "f", 0.5f);
		LBUserPreferencesControllerJni.saveBoolToMap("m", "b", true);
		LBUserPreferencesControllerJni.saveIntToMap("n", "i", 6);

		// A fresh controller reads the top-level values back.
		UserPreferencesController v_fresh = new UserPreferencesController();
		v_fresh.init(m_activity);
		assertEquals("v", v_fresh.getStringForKey("s", "d"));
		assertFalse(v_fresh.getBoolForKey("b", true));
		assertEquals(42, v_fresh.getIntForKey("i", 7));
		// Map m's i is 5 and map n's i is 6, so the same key name in different maps does not
		// collide.
		assertEquals(5, LBUserPreferencesControllerJni.getIntFromMap("m", "i", 3));
		assertEquals(6, LBUserPreferencesControllerJni.getIntFromMap("n", "i", 3));
		assertEquals("x", LBUserPreferencesControllerJni.getStringFromMap("m", "s", "d"));
		assertEquals(0.5f, LBUserPreferencesControllerJni.getFloatFromMap("m", "f", 1f), 0f);
		assertTrue(LBUserPreferencesControllerJni.getBoolFromMap("m", "b", false));
		// A missing key in an existing map and a missing map both give the default.
		assertEquals("d", LBUserPreferencesControllerJni.getStringFromMap("m", "absent", "d"));
		assertEquals(1.5f, LBUserPreferencesControllerJni.getFloatFromMap("absent", "f", 1.5f), 0f);
	}

	@Test
	public void badgesArePersistedEarnedAndReset() {
		// Arguments are the id b1, an image path, a one-entry language-to-name map and a second
		// image path.
		SerializableDTOBadge v_badge = new SerializableDTOBadge("b1", "img/b1.png", Collections.singletonMap("en", "Reader"), "img/b1_off.png");
		LBBadgesPersistenceJni.persistList("p1", Arrays.asList(v_badge));
		Map v_persisted = LBBadgesPersistenceJni.getPersistedBadges();
		// The persisted map is keyed by the id given to persistList.
		assertArrayEquals(new String[] {"p1"}, LBBadgesPersistenceJni.getIdsArray(v_persisted));
		SerializableDTOBadge[] v_list = LBBadgesPersistenceJni.getListForId(v_persisted, "p1");
		assertEquals(1, v_list.length);
		// The badge read back matches the persisted one by toString.
		assertEquals(v_badge.toString(), v_list[0].toString());

		// Earning is tracked per id: b1 is not owned under p1 until it is earned.
		assertFalse(LBBadgesPersistenceJni.userOwnsBadge("p1", "b1"));
		LBBadgesPersistenceJni.earnBadge("p1", "b1");
		LBBadgesPersistenceJni.earnBadge("p1", "b2");
		// Earning b1 a second time still leaves it owned.
		LBBadgesPersistenceJni.earnBadge("p1", "b1");
		assertTrue(LBBadgesPersistenceJni.userOwnsBadge("p1", "b1"));
		assertTrue(LBBadgesPersistenceJni.userOwnsBadge("p1", "b2"));
		// Badges earned under p1 are not owned under p2.
		assertFalse(LBBadgesPersistenceJni.userOwnsBadge("p2", "b1"));
		// Reset clears every badge owned under p1.
		LBBadgesPersistenceJni.resetOwnedBadges("p1");
		assertFalse(LBBadgesPersistenceJni.userOwnsBadge("p1", "b1"));
		LBBadgesPersistenceJni.earnBadge("p1", "b3");
		assertTrue(LBBadgesPersistenceJni.userOwnsBadge("p1", "b3"));
		// Earning after the reset starts from an empty set: b3 is owned, and b2 does not come
		// back.
		assertFalse(LBBadgesPersistenceJni.userOwnsBadge("p1", "b2"));
	}

	@Test
	public void dolbyFlagAndALongAreSaved() {
		// The flag is false before any save.
		assertFalse(LBAppPreferencesHandle.getDolbyConfiguration(m_activity));
		LBAppPreferencesHandle.saveDolbyConfiguration(m_activity, true);
		// A read through the application context sees the value saved through the activity.
		assertTrue(LBAppPreferencesHandle.getDolbyConfiguration(m_activity.getApplicationContext()));
		LBAppPreferencesManager v_manager = LBAppPreferencesManager.getInstance();
		// 1700000000123 is above Integer.MAX_VALUE (2147483647), so this checks that a long
		// round-trips without truncation.
		v_manager.setPreference(m_activity, "lastSync", 1700000000123L);
		assertEquals(Long.valueOf(1700000000123L), v_manager.getPreferenceAsLong(m_activity, "lastSync"));
	}

	@Test
	public void dbCacheStoresReplacesAndMisses() throws Exception {
		// Items are keyed by table, hash key value and range key value: the pair (a, en) is
		// written twice and (a, es) once.
		LBDBCacheJni.cacheGetResponse(new JSONObject("{\"id\":\"a\",\"lang\":\"en\",\"v\":1}"), "T", "id", "lang");
		LBDBCacheJni.cacheGetResponse(new JSONObject("{\"id\":\"a\",\"lang\":\"es\",\"v\":2}"), "T", "id", "lang");
		LBDBCacheJni.cacheGetResponse(new JSONObject("{\"id\":\"a\",\"lang\":\"en\",\"v\":3}"), "T", "id", "lang");
		// The second write for (a, en) replaced the first, giving v 3 rather than 1.
		assertEquals(3, LBDBCacheJni.getGetResponseFromCache("T", "id", "a", "lang", "en").getInt("v"));
		assertEquals(2, LBDBCacheJni.getGetResponseFromCache("T", "id", "a", "lang", "es").getInt("v"));
		// A scan returns one item per key pair, so table T holds 2 items, not 3.
		assertEquals(2, LBDBCacheJni.getScanResponseFromCache("T").length());
		// A missing hash value or an unknown table gives null.
		assertNull(LBDBCacheJni.getGetResponseFromCache("T", "id", "b", "", ""));
		assertNull(LBDBCacheJni.getGetResponseFromCache("U", "id", "a", "", ""));
		// Caching an empty string through the instance does not stop later caching into table T.
		DBCache.sharedInstance().cacheGetResponse("", "T", "id", "lang");
		LBDBCacheJni.cacheGetResponse(new JSONObject("{\"id\":\"c\",\"lang\":\"en\",\"v\":4}"), "T", "id", "lang");
		assertEquals(4, LBDBCacheJni.getGetResponseFromCache("T", "id", "c", "lang", "en").getInt("v"));

		LBDBCacheJni.cacheScanResponse(new JSONObject("{\"success\":\"true\",\"content\":{\"packs\":[{\"id\":\"p1\"}]}}"), "S");
		// The second scan response replaces the first. If it were appended, index 1 would be p2;
		// p3 shows the list is [p2, p3].
		LBDBCacheJni.cacheScanResponse(new JSONObject("{\"success\":\"true\",\"content\":{\"packs\":[{\"id\":\"p2\"},{\"id\":\"p3\"}]}}"), "S");
		assertEquals("p3", LBDBCacheJni.getScanResponseFromCache("S").getJSONObject(1).getString("id"));
		// A table that was never scanned gives null.
		assertNull(LBDBCacheJni.getScanResponseFromCache("V"));
	}

	@Test
	public void reachabilityFollowsTheActiveNetwork() {
		ConnectivityManager v_manager = m_activity.getSystemService(ConnectivityManager.class);
		shadowOf(v_manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A connected Wi-Fi network is reachable.
		assertTrue(LBNetworkStatusJni.isReachable());
		shadowOf(v_manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		// A mobile network that is still connecting also counts as reachable.
		assertTrue(LBNetworkStatusJni.isReachable());
		shadowOf(v_manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// A disconnected network, and no active network at all, are not reachable.
		assertFalse(LBNetworkStatusJni.isReachable());
		shadowOf(v_manager).setActiveNetworkInfo(null);
		assertFalse(LBNetworkStatusJni.isReachable());
	}

	@Test
	public void justInstalledAppIsTrueOnce() {
		// The value is true only on the first call of the run; later calls give false.
		assertTrue(LBNetworkStatusJni.getJustInstalledApp());
		assertFalse(LBNetworkStatusJni.getJustInstalledApp());
		// Building another activity does not make it true again.
		Robolectric.buildActivity(LBActivity.class).setup();
		assertFalse(LBNetworkStatusJni.getJustInstalledApp());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void phoneFactsAndWindowSizes() throws Exception {
		// For pt_BR, the language is pt and the location is br, lowercased.
		Locale.setDefault(new Locale("pt", "BR"));
		assertEquals("pt", LBHelper.getCurrentLanguage());
		assertEquals("br", LBHelper.getCurrentLocation());
		ShadowBuild.setModel("Pixel 7");
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setProduct("Panther");
		assertEquals("Pixel 7", LBHelper.getDeviceModel());
		// These two are called by name through NativeHost; they give the lowercased manufacturer
		// and product.
		assertEquals("google", NativeHost.callStatic(LBHelper.class, "getManufacturer"));
		assertEquals("panther", NativeHost.callStatic(LBHelper.class, "getDevice"));
		assertEquals("1.0", LBHelper.getVersionString());
		// A 360 by 640 dp screen counts as under 7 inches.
		assertTrue(LBHelper.isLessThan7Inches());
		assertFalse(LBHelper.isDebuggable());
		// Setting FLAG_DEBUGGABLE on the package's info flips the result, so isDebuggable sees the
		// flags as they are now.
		shadowOf(m_activity.getPackageManager()).getInternalMutablePackageInfo("org.sydetro.lib").applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(LBHelper.isDebuggable());
		assertEquals(R.drawable.splash, LBHelper.getResourseIdByName("org.sydetro.lib", "drawable", "splash"));
		assertEquals(R.string.app_name, LBHelper.getResourseIdByName("org.sydetro.lib", "string", "app_name"));
		// An unknown resource name or an unknown package gives 0.
		assertEquals(0, LBHelper.getResourseIdByName("org.sydetro.lib", "drawable", "absent"));
		assertEquals(0, LBHelper.getResourseIdByName("org.absent", "drawable", "splash"));

		// xhdpi is a density of 2, so 360 dp is 720 px and 640 dp is 1280 px.
		assertEquals(720, LBWindowUtil.getScreenWidth(m_activity));
		assertEquals(1280, LBWindowUtil.getScreenHeight(m_activity));
		// At density 2, 300 px is 150 dp, and 150 dp is 300 px.
		assertEquals(150f, LBWindowUtil.dpFromPx(m_activity, 300f), 0f);
		assertEquals(300f, LBWindowUtil.pxFromDp(m_activity, 150f), 0f);
		// Rotation constants become degrees: ROTATION_270 gives 270 and ROTATION_0 gives 0.
		assertEquals(270, LBWindowUtil.getDegreesFromOrientation(Surface.ROTATION_270));
		assertEquals(0, LBWindowUtil.getDegreesFromOrientation(Surface.ROTATION_0));
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-mdpi")
	public void tabletIsNotLessThan7Inches() {
		// An 800 by 1280 dp screen at mdpi is not under 7 inches.
		assertFalse(LBHelper.isLessThan7Inches());
	}

	@Test
	public void timeMonitorLogsTheTimeBetweenStartAndStop() {
		LBTimeMonitor v_monitor = LBTimeMonitor.sharedInstance();
		v_monitor.startTimeMonitor();
		// 65250 ms is 1 min, 5 s and 250 ms, which is logged as 01:05:250.
		ShadowSystemClock.advanceBy(Duration.ofMillis(65250));
		v_monitor.showMonitoredTimeOnLog("running");
		// The further 59750 ms brings the total to 125000 ms, which is 2 min 5 s, at the first
		// stop.
		ShadowSystemClock.advanceBy(Duration.ofMillis(59750));
		v_monitor.stopTimeMonitor();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		// A second stop 10 s later leaves the logged total at 2 min 5 s, not 2 min 15 s.
		v_monitor.stopTimeMonitor();
		v_monitor.showMonitoredTimeOnLog("done");
		List<ShadowLog.LogItem> v_logs = ShadowLog.getLogsForTag("LBTimeMonitor");
		// The partial entry is third from last, so one other entry lies between it and the final
		// one.
		assertEquals("LBTimeMonitor Java:: parcial time counting is: 01:05:250 ------- running", v_logs.get(v_logs.size() - 3).msg);
		assertEquals("LBTimeMonitor Java:: final time counting is: 02 min, 05 sec ------- done", v_logs.get(v_logs.size() - 1).msg);
	}
}
