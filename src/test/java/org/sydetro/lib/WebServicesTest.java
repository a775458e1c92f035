/*
 * Tests web service calls and the cached DB interface against a server object. setUp starts it at
 * the configured base URL, and tearDown stops it after each test. Asynchronous calls report back
 * as NativeHost calls. next waits for one, checks its arguments and clears the record, so the next
 * wait sees only newer calls. Synchronous LBDBInterfaceJni reads return JSON directly and may fill
 * or refresh the DB cache. When that refresh runs in the background, awaitCached polls the cache
 * until it holds the expected value. Some tests stop the server partway through to show which
 * results then come from the cache and which fail.
 */
package org.sydetro.lib;

import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.sydetro.host.NativeHost;
import org.sydetro.host.WebServiceStandIn;
import org.sydetro.lib.bookshelf.aws.web.WebServiceController;
import org.sydetro.lib.jni.LBDBCacheJni;
import org.sydetro.lib.jni.LBDBInterfaceJni;
import org.sydetro.lib.jni.LBNetworkStatusJni;
import org.sydetro.lib.jni.LBWSProductJni;
import org.sydetro.lib.jni.LBWSPromocodeJni;
import org.sydetro.lib.jni.LBWSTransactionJni;
import org.sydetro.lib.jni.LBWSUserControllerJni;
import org.sydetro.lib.jni.LBWSVersionJni;
import org.sydetro.lib.util.aws.db.LBConfigurationHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {

	private LBActivity m_activity;
	/**
	 * Built at the webServiceBaseUrl property from the AWS configuration file, and stopped in
	 * tearDown.
	 */
	private WebServiceStandIn m_server;

	@Before
	public void setUp() throws Exception {
		NativeHost.clear();
		m_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
		m_server = new WebServiceStandIn(URI.create(LBConfigurationHandler.sharedInstance()
			.getProperty(LBConfigurationHandler.PropertieFile.AWS_CONFIGURATIONS, "webServiceBaseUrl")));
	}

	@After
	public void tearDown() {
		m_server.stop();
	}

	/** Waits for p_method's call, checks its arguments (null: any) and forgets every call so far. */
	private static NativeHost.Call next(String p_method, Object... p_args) throws InterruptedException {
		// A call that has not arrived within the wait fails the test with the method name as its
		// message.
		NativeHost.Call v_call = NativeHost.await(p_method, 20000);
		assertNotNull(p_method, v_call);
		for (int i = 0; i < p_args.length; i++) {
			// A null expected argument leaves that position unchecked; the argument index is added
			// to the failure message.
			if (p_args[i] != null) {
				assertEquals(p_method + " #" + i, p_args[i], v_call.arg(i));
			}
		}
		// Clearing makes the next wait match only calls made after this one.
		NativeHost.clear();
		return v_call;
	}

	private static String cachedVersion(String p_table, String p_key, String p_id) throws Exception {
		// The range key name and value are empty, for tables keyed by one id.
		JSONObject v_item = LBDBCacheJni.getGetResponseFromCache(p_table, p_key, p_id, "", "");
		return v_item == null ? null : v_item.getString("version");
	}

	private static void awaitCachedVersion(String p_table, String p_key, String p_id, String p_version) throws Exception {
		awaitCached(p_table + " " + p_id + " version", () -> cachedVersion(p_table, p_key, p_id), p_version);
	}

	/** Waits until p_read gives p_value: a background refresh has written the cache. */
	private static void awaitCached(String p_what, Callable<String> p_read, String p_value) throws Exception {
		// Reads again every 10 ms until the value matches. A read of null or of another value
		// fails the test only once 20 seconds have passed.
		for (long v_end = System.currentTimeMillis() + 20000; !p_value.equals(p_read.call()); Thread.sleep(10)) {
			assertTrue(p_what + " never became " + p_value, System.currentTimeMillis() < v_end);
		}
	}

	private static String cachedPrice(String p_id) throws Exception {
		// Price items are keyed by productId, with platform as the range key.
		JSONObject v_item = LBDBCacheJni.getGetResponseFromCache("Price", "productId", p_id, "platform", "Google");
		return v_item == null ? null : v_item.getString("price");
	}

	private static JSONObject content(JSONObject p_response) throws Exception {
		// success must be the string "true"; content is read as a string and parsed into its own
		// object.
		assertEquals(p_response.toString(), "true", p_response.getString("success"));
		return new JSONObject(p_response.getString("content"));
	}

	@Test
	public void accountsRegisterLogInAndChangePasswords() throws Exception {
		// The password and its confirmation match, so registration succeeds and the callback
		// carries the email.
		LBWSUserControllerJni.registerUser("Eva", "eva@example.com", "pw1", "pw1", "1", "2", "2010", "true", "es", "es");
		next("nativeRegisterUserSuccess", "eva@example.com");
		LBWSUserControllerJni.registerUser("Eva", "eva@example.com", "pw1", "pw1", "1", "2", "2010", "true", "es", "es");
		// Registering the same email again fails with this message.
		next("nativeRegisterUserFail", "The email eva@example.com is already registered");
		LBWSUserControllerJni.registerUser("Max", "max@example.com", "pw1", "pw2", "1", "2", "2010", "true", "es", "es");
		// A password and confirmation that differ fail with this message.
		next("nativeRegisterUserFail", "The passwords do not match");
		// The simplified form takes no password arguments and also succeeds.
		LBWSUserControllerJni.registerUserSimplified("Max", "max@example.com", "Ruiz", "false", "2011", "es");
		next("nativeRegisterUserSuccess", "max@example.com");

		LBWSUserControllerJni.login("eva@example.com", "pw1", "es");
		// A new account logs in with an empty product list and false. The second account, never
		// registered here, comes back with p1;p2; (each id followed by ';') and true.
		next("nativeLoginSuccess", "eva@example.com", "", false);
		LBWSUserControllerJni.login("ana@example.com", "lion123", "es");
		next("nativeLoginSuccess", "ana@example.com", "p1;p2;", true);

		LBWSUserControllerJni.forgotPassword("max@example.com", "es");
		// A reset succeeds for a registered email and fails with this message for an unknown one.
		next("nativeForgotPasswordSuccess");
		LBWSUserControllerJni.forgotPassword("nobody@example.com", "es");
		next("nativeForgotPasswordFail", "The email is not registered");

		LBWSUserControllerJni.changePassword("eva@example.com", "pw1", "pw9", "pw9", "es");
		// After the change, the old password fails and the new one logs in.
		next("nativeChangePasswordSuccess");
		LBWSUserControllerJni.login("eva@example.com", "pw1", "es");
		next("nativeLoginFail", "Wrong email or password");
		LBWSUserControllerJni.login("eva@example.com", "pw9", "es");
		next("nativeLoginSuccess", "eva@example.com");
	}

	@Test
	public void registeredPackProductsReachSyncBooks() throws Exception {
		LBWSUserControllerJni.syncBooks("leo@example.com", "es");
		// A user with no purchases syncs an empty list.
		next("nativeSyncBooksSuccess", "");
		// Registering a pack with product ids p3;p4 makes the next sync return them, each followed
		// by ';'.
		LBWSTransactionJni.registerPack("leo@example.com", "org.sydetro.pack.animals", "receipt-1", "p3;p4");
		LBWSUserControllerJni.syncBooks("leo@example.com", "es");
		next("nativeSyncBooksSuccess", "p3;p4;");
		Map<String, String> v_purchase = new HashMap<String, String>();
		v_purchase.put("userID", "ana@example.com");
		v_purchase.put("inAppPurchaseID", "org.sydetro.pack.animals");
		// Posting straight to transaction/registerPack with only a user and a purchase id also
		// gets success "true"; the second argument is null here.
		assertEquals("true", new JSONObject(WebServiceController.post("transaction/registerPack", null, v_purchase)).getString("success"));
	}

	@Test
	public void productsAndPrices() throws Exception {
		LBWSProductJni.getProductDetails("p2", false, true);
		// For p2, the callback carries the response JSON, then false and true.
		NativeHost.Call v_call = next("callbackGetProductDetails", null, false, true);
		assertEquals("The Lion", content(new JSONObject((String) v_call.arg(0))).getString("name"));
		LBWSProductJni.getProductDetails("p9", false, true);
		// For unknown p9 with the same inputs, it carries {"success":false}, then true and false.
		next("callbackGetProductDetails", "{\"success\":false}", true, false);

		LBWSProductJni.getSingleProductList("Google", "mx", "es", true, false);
		// The list arrives followed by true and false; it holds two products, with p4 second at
		// price 0.99.
		v_call = next("callbackGetProductList", null, true, false);
		JSONObject v_list = content(new JSONObject((String) v_call.arg(0)));
		assertEquals(2, v_list.getJSONArray("productDTOList").length());
		assertEquals("p4", v_list.getJSONArray("productDTOList").getJSONObject(1).getString("productId"));
		assertEquals("0.99", v_list.getJSONArray("productDTOList").getJSONObject(1).getString("price"));

		LBWSProductJni.getPriceFromStore("p1");
		// The store price comes back as a float, 2.99 for p1; an unknown product gets the
		// not-found callback with its id.
		next("callbackPriceFromStore", "p1", 2.99f);
		LBWSProductJni.getPriceFromStore("p9");
		next("callbackPriceFromStoreNotFound", "p9");

		// Not cached: the Price table's get task asks the server and caches the answer.
		assertEquals(2.99f, LBDBInterfaceJni.getPriceFromTablePrice("p1"), 0f);
		assertEquals("2.99", cachedPrice("p1"));
		// An unknown product gives -1.
		assertEquals(-1f, LBDBInterfaceJni.getPriceFromTablePrice("p3"), 0f);
		// Cached: the cached price, then the refresh thread runs through and caches the server's.
		LBDBCacheJni.cacheGetResponse(new JSONObject("{productId: p2, platform: Google, price: '2.49'}"), "Price", "productId", "platform");
		assertEquals(2.49f, LBDBInterfaceJni.getPriceFromTablePrice("p2"), 0f);
		// The first read returned the cached 2.49; the cache then changes to the server's 2.99 in
		// the background.
		awaitCached("Price p2", () -> cachedPrice("p2"), "2.99");
	}

	@Test
	public void productResourcesAreCachedAndRefreshed() throws Exception {
		// The first read comes from the server and caches version 3.
		assertEquals("books/p1/", content(LBDBInterfaceJni.getProductResources("p1")).getString("folder"));
		assertEquals("3", cachedVersion("ProductResources", "productId", "p1"));
		// Raising the cached version to 4 shows that later reads come from the cache.
		LBDBInterfaceJni.incrementVersionFromCache("p1");
		assertEquals("4", content(LBDBInterfaceJni.getProductResources("p1")).getString("version"));
		// Bypassing the cache gets the server's version 3 but leaves the cached 4 in place.
		assertEquals("3", content(LBDBInterfaceJni.getProductResourcesBypassCache("p1")).getString("version"));
		assertEquals("4", cachedVersion("ProductResources", "productId", "p1"));
		LBDBInterfaceJni.updateCachedProductResources("p1");
		// An explicit update rewrites the cache with the server's version 3, in the background.
		awaitCachedVersion("ProductResources", "productId", "p1", "3");
	}

	@Test
	public void listsComeFromTheServerThenFromTheCache() throws Exception {
		assertEquals("pk1", content(LBDBInterfaceJni.getPackList()).getJSONArray("packDTOList").getJSONObject(0).getString("packId"));
		assertEquals("s12", content(LBDBInterfaceJni.getSubscriptionList()).getJSONArray("subscriptionDTOList").getJSONObject(1).getString("subscriptionId"));
		assertEquals("c1", content(LBDBInterfaceJni.getCampaignList()).getJSONArray("campaignDTOList").getJSONObject(0).getString("campaignId"));
		// Reading the lists also caches the TableVersion scan, whose first entry has version 2.
		assertEquals("2", LBDBCacheJni.getScanResponseFromCache("TableVersion").getJSONObject(0).getString("version"));
		// With the server stopped, each list still comes back, served from the cache filled above.
		m_server.stop();
		assertEquals("p4", content(LBDBInterfaceJni.getPackList()).getJSONArray("packDTOList").getJSONObject(0).getJSONArray("productIDList").getString(1));
		assertEquals(2, content(LBDBInterfaceJni.getSubscriptionList()).getJSONArray("subscriptionDTOList").length());
		assertEquals("30", content(LBDBInterfaceJni.getCampaignList()).getJSONArray("campaignDTOList").getJSONObject(0).getString("discount"));
	}

	@Test
	public void aStaleCachedListIsServedThenRewrittenFromTheServer() throws Exception {
		// The cached Pack list and the TableVersion entry for Pack are both at version 1, below
		// the server's 2 seen in the previous test.
		LBDBCacheJni.cacheScanResponse(new JSONObject("{content: {packDTOList: [{packId: pk1, name: 'Old pets', version: '1'}]}}"), "Pack");
		LBDBCacheJni.cacheScanResponse(new JSONObject("{content: {tableVersionDTOList: [{tableName: Pack, version: '1'},"
			+ " {tableName: Subscription, version: '1'}, {tableName: ProductCampaign, version: '2'}]}}"), "TableVersion");
		// The stale cached list is returned first.
		assertEquals("Old pets", content(LBDBInterfaceJni.getPackList()).getJSONArray("packDTOList").getJSONObject(0).getString("name"));
		// A background refresh then rewrites the Pack list with the server's name and sets the
		// version entry to 2.
		awaitCached("cached Pack list", () -> LBDBCacheJni.getScanResponseFromCache("Pack").getJSONObject(0).getString("name"), "Animals");
		awaitCached("cached Pack version", () -> LBDBCacheJni.getScanResponseFromCache("TableVersion").getJSONObject(0).getString("version"), "2");
	}

	@Test
	public void campaignDetailsAreFetchedAndAnOutdatedCopyRefreshed() throws Exception {
		// Fetched from the server and cached at its current version, so no update is needed.
		assertEquals("Back to school", content(LBDBInterfaceJni.getCampaignDetails("c1")).getString("title"));
		assertFalse(LBDBInterfaceJni.shouldUpdate("CampaignDetails", "campaignId", "c1"));
		// Overwriting the cache with version 1 makes shouldUpdate true.
		LBDBCacheJni.cacheGetResponse(new JSONObject("{campaignId: c1, title: Old, version: '1'}"), "CampaignDetails", "campaignId", "");
		assertTrue(LBDBInterfaceJni.shouldUpdate("CampaignDetails", "campaignId", "c1"));
		// The outdated copy is served, and a refresh writes version 2 in the background, after
		// which no update is needed.
		assertEquals("Old", content(LBDBInterfaceJni.getCampaignDetails("c1")).getString("title"));
		awaitCachedVersion("CampaignDetails", "campaignId", "c1", "2");
		assertFalse(LBDBInterfaceJni.shouldUpdate("CampaignDetails", "campaignId", "c1"));
	}

	@Test
	public void promocodesAndVersions() throws Exception {
		LBWSPromocodeJni.redeemPromocode("WELCOME", "p2", "es");
		// The first redeem returns the product; a second redeem of the same code and an unknown
		// code return the messages below.
		assertEquals("p2", content(new JSONObject((String) next("callbackRedeemPromocode").arg(0))).getString("productId"));
		LBWSPromocodeJni.redeemPromocode("WELCOME", "p2", "es");
		assertEquals("The promocode was already redeemed", new JSONObject((String) next("callbackRedeemPromocode").arg(0)).getString("message"));
		LBWSPromocodeJni.redeemPromocode("NOPE", "p2", "es");
		assertEquals("Invalid promocode", new JSONObject((String) next("callbackRedeemPromocode").arg(0)).getString("message"));

		LBWSVersionJni.validateVersion("es");
		// The installed version passes with true, true. Version name 0.9 gives false, while the
		// second argument stays true.
		next("callbackValidatedVersion", true, true);
		shadowOf(m_activity.getPackageManager()).getInternalMutablePackageInfo(m_activity.getPackageName()).versionName = "0.9";
		LBWSVersionJni.validateVersion("es");
		next("callbackValidatedVersion", false, true);
		// The server answered, so it is reported alive.
		assertTrue(LBNetworkStatusJni.isServerAlive());
	}

	@Test
	public void serverDownGivesErrorCallbacksAndFailures() throws Exception {
		// With the server stopped, each call below gets its failure form.
		m_server.stop();
		LBWSUserControllerJni.login("ana@example.com", "lion123", "es");
		// Login fails with an empty message instead of a server message.
		next("nativeLoginFail", "");
		LBWSProductJni.getProductDetails("p1", false, true);
		next("callbackGetProductDetails", "{\"success\":false}", true, false);
		LBWSProductJni.getSingleProductList("Google", "mx", "es", false, false);
		// The list failure carries true and true here, for inputs false and false.
		next("callbackGetProductList", "{\"success\":false}", true, true);
		LBWSProductJni.getPriceFromStore("p1");
		next("callbackPriceFromStoreNotFound", "p1");
		LBWSPromocodeJni.redeemPromocode("WELCOME", "p2", "es");
		next("callbackRedeemPromocode", "{\"success\":false}");
		LBWSVersionJni.validateVersion("es");
		// Unlike the version checks above, both flags are false when the server cannot be reached.
		next("callbackValidatedVersion", false, false);
		// Synchronous reads with nothing cached for them return success "false".
		assertEquals("false", LBDBInterfaceJni.getPackList().getString("success"));
		assertEquals("false", LBDBInterfaceJni.getProductResources("p1").getString("success"));
	}

	@Test
	public void licenceCheckRecordsTheFirstAccessAndRefusesAfterTheCutOff() throws Exception {
		// Mounted storage lets validateDevice write its .lv file at the root of external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LBHelper.validateDevice();
		SimpleDateFormat v_day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		v_day.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The file holds the current day in GMT as yyyy-MM-dd, read with surrounding whitespace
		// trimmed.
		assertEquals(v_day.format(new Date()), new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ".lv").toPath())).trim());
		AlertDialog v_dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// At the current date, validateDevice also shows the invalid_license dialog, which cannot
		// be cancelled.
		assertEquals(m_activity.getString(R.string.invalid_license), shadowOf(v_dialog).getMessage());
		assertTrue(v_dialog.isShowing() && !shadowOf(v_dialog).isCancelable());
	}
}
