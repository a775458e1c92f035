/*
 * Tests the in-app purchase flow. Calls enter through LBInAppPurchaseJni, and results come back as
 * NativeHost calls that each test awaits by method name. setUp clears the private InAppPurchase
 * singleton by reflection before building the activity, so each test works with an instance made
 * afresh. It then idles the main looper and clears recorded calls, so calls made at startup are
 * not seen. field and impl read private state of the shared instance, which lets tests drive its
 * billing listeners directly. await advances the looper before waiting, and query runs an
 * inventory query to its first product callback and then clears, so later awaits see only newer
 * calls.
 */
package org.sydetro.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.sydetro.host.HostApplication;
import org.sydetro.host.NativeHost;
import org.sydetro.lib.bookshelf.inAppPurchase.InAppPurchase;
import org.sydetro.lib.jni.LBInAppPurchaseJni;
import org.sydetro.lib.util.inAppPurchase.IabHelper;
import org.sydetro.lib.util.inAppPurchase.IabResult;
import org.sydetro.lib.util.inAppPurchase.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

	/**
	 * Built in setUp and passed to endPurchaseScreen, which ends the purchase screen started from
	 * this activity.
	 */
	private LBActivity m_activity;

	@Before
	public void setUp() throws Exception {
		// A fresh billing singleton, bound to this run's billing service, as at program start.
		field(InAppPurchase.class, null, "s_instance").set(null, null);
		m_activity = Robolectric.buildActivity(LBActivity.class).setup().get();
		// Runs work posted while the activity was set up, so the NativeHost.clear that follows
		// drops the calls that work made.
		shadowOf(Looper.getMainLooper()).idle();
		NativeHost.clear();
	}

	/**
	 * Looks up p_name on p_class, or on p_owner's runtime class when an owner is given, and opens
	 * it to access. getDeclaredField sees only fields declared by that exact class, and an absent
	 * name throws NoSuchFieldException.
	 */
	private static Field field(Class<?> p_class, Object p_owner, String p_name) throws Exception {
		Field v_field = (p_owner == null ? p_class : p_owner.getClass()).getDeclaredField(p_name);
		v_field.setAccessible(true);
		return v_field;
	}

	private static Object impl(String p_name) throws Exception {
		Object v_impl = InAppPurchase.sharedInstance();
		// Passing the instance as owner makes field search its runtime class, so the name must be
		// declared there.
		return field(null, v_impl, p_name).get(v_impl);
	}

	/** Runs the main looper past the 1000 ms delay of purchase results, then waits for the call. */
	private static NativeHost.Call await(String p_method) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		NativeHost.Call v_call = NativeHost.await(p_method, 5000);
		// A call that never arrives fails the test with the method name as its message.
		assertNotNull(p_method, v_call);
		return v_call;
	}

	private static void query(String... p_skus) throws Exception {
		// queryInventoryAsync reads the list set just before it; the helper waits only for the
		// first nativeOnProductRequested call, then clears.
		LBInAppPurchaseJni.setSKUList(p_skus);
		LBInAppPurchaseJni.queryInventoryAsync();
		await("nativeOnProductRequested");
		NativeHost.clear();
	}

	@Test
	public void listedSkusReachNativeCodeWithTheirPricesAndAQueuedQueryRunsAfter() throws Exception {
		// Four entries: two priced SKUs in mixed case, an id for which no price is reported, and
		// an empty string.
		LBInAppPurchaseJni.setSKUList(new String[] { "Book_Animals", "pack_all_books", "no_such_book", "" });
		LBInAppPurchaseJni.queryInventoryAsync();
		// A second query issued before the first reports still runs, doubling the reports.
		LBInAppPurchaseJni.queryInventoryAsync();
		// Only the two priced SKUs are reported, once per query: 2 SKUs × 2 queries = 4 calls,
		// each carrying the lowercased id.
		List<NativeHost.Call> v_calls = NativeHost.await("nativeOnProductRequested", 4, 5000);
		assertEquals(v_calls.toString(), 4, v_calls.size());
		int v_animals = 0;
		for (NativeHost.Call v_call : v_calls) {
			boolean v_isAnimals = "book_animals".equals(v_call.arg(0));
			v_animals += v_isAnimals ? 1 : 0;
			assertTrue(v_call.toString(), v_isAnimals || "pack_all_books".equals(v_call.arg(0)));
			// Argument 1 is the price as a Float: 250 for book_animals and 2500 for
			// pack_all_books.
			assertEquals(v_call.toString(), v_isAnimals ? 250f : 2500f, (Float) v_call.arg(1), 0.001f);
		}
		// Two of the four calls are book_animals, so by the check above the other two are
		// pack_all_books.
		assertEquals(2, v_animals);
	}

	@Test
	public void purchaseOfAnUnlistedSkuOrWithoutPaymentFails() throws Exception {
		// No query has run yet, and the purchase of an unknown SKU fails without any purchase
		// screen being ended.
		LBInAppPurchaseJni.launchPurchase("no_such_book", 10001, "");
		await("onPurchaseFailed");
		// Querying first makes Book_Animals known, so the second purchase reaches the purchase
		// screen.
		query("Book_Animals");
		LBInAppPurchaseJni.launchPurchase("Book_Animals", 10001, "payload");
		// Idling lets the purchase screen start before the test ends it.
		shadowOf(Looper.getMainLooper()).idle();
		// Unpaid, the screen ends with ERROR (6): the helper's result is a failure other than a cancel.
		HostApplication.s_billingService.endPurchaseScreen(m_activity);
		await("onPurchaseFailed");
		// Neither failure path reported a success.
		assertTrue(NativeHost.calls("onPurchaseSuccess").isEmpty());
	}

	@Test
	public void restoreDialogLeadsToTheOwnedIdsOrAFailure() throws Exception {
		// Arguments are the ';'-joined SKUs, the message, the title, the positive label and the
		// negative label, as the assertions below show.
		LBInAppPurchaseJni.showRestoreDialog("Book_Animals;book_ocean", "Restore your books?", "Restore", "OK", "Later");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog v_dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog v_shadow = shadowOf(v_dialog);
		assertEquals("Restore", v_shadow.getTitle().toString());
		assertEquals("Restore your books?", v_shadow.getMessage().toString());
		assertEquals("OK", v_dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Later", v_dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// With a negative label present, the dialog can be cancelled.
		assertTrue(v_shadow.isCancelable());
		v_dialog.dismiss();

		// An empty negative label hides that button and makes the dialog non-cancellable, which
		// leaves OK as the only way out.
		LBInAppPurchaseJni.showRestoreDialog("Book_Animals;book_ocean", "Restore your books?", "Restore", "OK", "");
		shadowOf(Looper.getMainLooper()).idle();
		v_dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, v_dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertFalse(shadowOf(v_dialog).isCancelable());
		// Clicking OK starts the restore, which reports an empty id string and true.
		v_dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NativeHost.Call v_restored = await("onProductsRestored");
		assertEquals("", v_restored.arg(0));
		assertEquals(true, v_restored.arg(1));

		// Cleared so that the await below cannot match the restore above.
		NativeHost.clear();
		((IabHelper.QueryInventoryFinishedListener) impl("m_restoreListener"))
			.onQueryInventoryFinished(new IabResult(2, "Service unavailable."), null);
		// A failed query result (code 2) handed straight to the restore listener reports an empty
		// id string and false.
		v_restored = await("onProductsRestored");
		assertEquals("", v_restored.arg(0));
		assertEquals(false, v_restored.arg(1));
	}

	@Test
	public void purchaseFinishedReachesNativeCodeByState() throws Exception {
		// The query lists both SKUs in this casing; the success below reports Book_Animals, not
		// the JSON's book_animals.
		query("Book_Animals", "Book_Ocean");
		IabHelper.OnIabPurchaseFinishedListener v_listener = (IabHelper.OnIabPurchaseFinishedListener) impl("m_purchaseFinishedListener");
		String v_json = "{\"orderId\":\"GPA.1234\",\"productId\":\"book_animals\",\"purchaseState\":0}";
		// Result code 0 with purchaseState 0 is reported as a success carrying the SKU, the
		// orderId and the unchanged JSON.
		v_listener.onIabPurchaseFinished(new IabResult(0, "Success."), new Purchase(v_json));
		NativeHost.Call v_success = await("onPurchaseSuccess");
		assertEquals("Book_Animals", v_success.arg(0));
		assertEquals("GPA.1234", v_success.arg(1));
		assertEquals(v_json, v_success.arg(2));

		// The same purchase with purchaseState 1 is reported as a failure, even though the result
		// code is still 0.
		v_listener.onIabPurchaseFinished(new IabResult(0, "Success."), new Purchase(v_json.replace("\"purchaseState\":0", "\"purchaseState\":1")));
		await("onPurchaseFailed");

		// Already owned (7): the buy intent is refused and the requested item is restored.
		HostApplication.s_billingService.markPurchased("book_ocean", "{\"productId\":\"book_ocean\"}", "c2lnbmF0dXJl");
		LBInAppPurchaseJni.launchPurchase("Book_Ocean", 10001, "");
		NativeHost.Call v_restored = await("onProductsRestored");
		// The restored id comes back as Book_Ocean, the casing of this request, not the lowercase
		// id that was marked purchased.
		assertEquals("Book_Ocean", v_restored.arg(0));
		assertEquals(true, v_restored.arg(1));
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
		// The SKUs are listed in casing that differs from the earlier test; the screen extra
		// checked below is lowercase regardless.
		query("book_ocean", "Pack_All_Books");
		LBInAppPurchaseJni.launchPurchase("book_ocean", 10001, "");
		// Idling starts the purchase screen, so the purchase can be marked paid and the screen
		// ended.
		shadowOf(Looper.getMainLooper()).idle();
		// Paid on the screen, but signed with nothing the app's key verifies.
		HostApplication.s_billingService.markPurchased("book_ocean",
			"{\"orderId\":\"GPA.99\",\"productId\":\"book_ocean\",\"purchaseState\":0}", "c2lnbmF0dXJl");
		HostApplication.s_billingService.endPurchaseScreen(m_activity);
		await("onPurchaseFailed");
		NativeHost.clear();
		// A second purchase in the same run: its screen carries its own SKU, not the first one's.
		LBInAppPurchaseJni.launchPurchase("Pack_All_Books", 10001, "");
		shadowOf(Looper.getMainLooper()).idle();
		// The started screen's "sku" extra is the lowercased second SKU, pack_all_books, not the
		// first purchase's book_ocean.
		assertEquals("pack_all_books", shadowOf(m_activity).peekNextStartedActivity().getStringExtra("sku"));
		HostApplication.s_billingService.endPurchaseScreen(m_activity);
		await("onPurchaseFailed");
		// Accepting a restore for the refused SKU reports an empty id string, so the unverified
		// purchase is not restored.
		LBInAppPurchaseJni.onRestoreAccepted("book_ocean");
		NativeHost.Call v_restored = await("onProductsRestored");
		assertEquals("", v_restored.arg(0));
		// The unverified purchase never produced a success.
		assertTrue(NativeHost.calls("onPurchaseSuccess").isEmpty());
	}
}
