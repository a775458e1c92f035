/*
 * Stand-in for the app's own back end (the web services under .../BSWebServer/api/v4/), which
 * can't be had here. A small HTTP server on 127.0.0.1 that answers the operations the client calls
 * as that server did: parameters come as request headers (registerPack posts a JSON body), answers
 * are {"success": "true"|"false", "content": ..., "message": ...}, and an unknown product, campaign
 * or operation gets a Tomcat-style "HTTP Status 404" page. Its data is web/seed.json; registered
 * users, owned products and redeemed codes are kept in memory for the server's life.
 */
package org.sydetro.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStandIn {

	/** Scanned tables, as the client names them, and the seed list each is made of. */
	private static final String[][] K_TABLES = { { "Pack", "packs" }, { "Subscription", "subscriptions" }, { "ProductCampaign", "campaigns" } };

	private final HttpServer m_server;
	private final String m_basePath;
	private final JSONObject m_data;

	/** Serves the operations below p_baseUrl's path on 127.0.0.1 at its port. */
	public WebServiceStandIn(URI p_baseUrl) throws IOException {
		try (InputStream v_in = WebServiceStandIn.class.getResourceAsStream("/web/seed.json")) {
			m_data = new JSONObject(read(v_in));
		} catch (JSONException e) {
			throw new IOException("web seed unreadable", e);
		}
		m_basePath = p_baseUrl.getPath();
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", p_baseUrl.getPort()), 0);
		m_server.createContext(m_basePath, this::handle);
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}

	private void handle(HttpExchange p_exchange) throws IOException {
		int v_status = 200;
		String v_body;
		try {
			v_body = answer(p_exchange.getRequestURI().getPath().substring(m_basePath.length()), p_exchange.getRequestHeaders(),
				read(p_exchange.getRequestBody())).toString();
		} catch (NoSuchElementException e) {
			v_status = 404;
			v_body = "<html><body><h1>HTTP Status 404 - " + e.getMessage() + "</h1></body></html>";
		} catch (Exception e) {
			v_status = 500;
			v_body = "<html><body><h1>HTTP Status 500 - " + e + "</h1></body></html>";
		}
		byte[] v_bytes = v_body.getBytes(StandardCharsets.UTF_8);
		p_exchange.getResponseHeaders().set("Content-Type", v_status == 200 ? "application/json; charset=UTF-8" : "text/html; charset=UTF-8");
		p_exchange.sendResponseHeaders(v_status, v_bytes.length);
		p_exchange.getResponseBody().write(v_bytes);
		p_exchange.close();
	}

	private synchronized JSONObject answer(String p_operation, Headers p_headers, String p_body) throws Exception {
		JSONObject v_user = find("users", "email", p_headers.getFirst("email"));
		switch (p_operation) {
			case "user/register":
			case "user/simplifiedRegister":
				return register(p_operation.equals("user/register"), p_headers, v_user);
			case "user/loginValidation":
				if (v_user == null || !p_headers.getFirst("password").equals(v_user.optString("password", null))) {
					return fail("Wrong email or password");
				}
				String v_today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
				return ok(new JSONObject().put("products", v_user.getJSONArray("products"))
					.put("valid", v_user.optString("subscriptionEnd").compareTo(v_today) >= 0));
			case "user/forgotYourPassword":
				return v_user == null ? fail("The email is not registered") : ok("A new password was sent to " + v_user.getString("email"));
			case "user/changePassword":
				if (v_user == null || !p_headers.getFirst("password").equals(v_user.optString("password", null))) {
					return fail("Wrong email or password");
				}
				if (!p_headers.getFirst("newPassword").equals(p_headers.getFirst("confirmPassword"))) {
					return fail("The passwords do not match");
				}
				v_user.put("password", p_headers.getFirst("newPassword"));
				return ok("");
			case "user/syncBooks":
				return v_user == null ? fail("The email is not registered") : ok(new JSONObject().put("products", v_user.getJSONArray("products")));
			case "product/getProductDetails":
				return ok(productDTO(need("products", "productId", p_headers.getFirst("productId")), null));
			case "product/getProductList":
				JSONArray v_products = new JSONArray();
				for (int i = 0; i < m_data.getJSONArray("products").length(); i++) {
					JSONObject v_product = m_data.getJSONArray("products").getJSONObject(i);
					if (v_product.getJSONObject("prices").has(p_headers.getFirst("platform"))
						&& v_product.getString("language").equals(p_headers.getFirst("language"))
						&& v_product.getJSONArray("countries").toString().contains('"' + p_headers.getFirst("country") + '"')) {
						v_products.put(productDTO(v_product, p_headers.getFirst("platform")));
					}
				}
				return ok(new JSONObject().put("productDTOList", v_products));
			case "product/getProductResources":
				JSONObject v_product = need("products", "productId", p_headers.getFirst("productId"));
				return ok(new JSONObject(v_product.getJSONObject("resources").toString()).put("productId", v_product.getString("productId")));
			case "product/getPriceFromStore":
				String v_store = m_data.getString("store");
				JSONObject v_prices = need("products", "productId", p_headers.getFirst("productId")).getJSONObject("prices");
				return v_prices.has(v_store) ? ok(new JSONObject().put("productId", p_headers.getFirst("productId")).put("platform", v_store)
					.put("price", v_prices.getString(v_store))) : fail("No price in " + v_store);
			case "pack/getPackList":
				return ok(new JSONObject().put("packDTOList", m_data.getJSONArray("packs")));
			case "subscription/getSubscriptionList":
				return ok(new JSONObject().put("subscriptionDTOList", m_data.getJSONArray("subscriptions")));
			case "campaign/getCampaignList":
				return ok(new JSONObject().put("campaignDTOList", m_data.getJSONArray("campaigns")));
			case "campaign/getCampaignDetails":
				return ok(need("campaigns", "campaignId", p_headers.getFirst("CampaignId")));
			case "tableVersion/getTableVersionList":
				JSONArray v_versions = new JSONArray();
				for (String[] v_table : K_TABLES) {
					int v_version = 0;
					for (int i = 0; i < m_data.getJSONArray(v_table[1]).length(); i++) {
						v_version = Math.max(v_version, m_data.getJSONArray(v_table[1]).getJSONObject(i).getInt("version"));
					}
					v_versions.put(new JSONObject().put("tableName", v_table[0]).put("version", String.valueOf(v_version)));
				}
				return ok(new JSONObject().put("tableVersionDTOList", v_versions));
			case "promocode/redeem":
				JSONObject v_code = find("promocodes", "code", p_headers.getFirst("promocode"));
				if (v_code == null) {
					return fail("Invalid promocode");
				}
				if (v_code.getInt("uses") <= 0) {
					return fail("The promocode was already redeemed");
				}
				v_code.put("uses", v_code.getInt("uses") - 1);
				return ok(new JSONObject().put("promocode", v_code.getString("code")).put("productId", v_code.getString("productId")));
			case "transaction/registerPack":
				JSONObject v_purchase = new JSONObject(p_body);
				JSONObject v_buyer = find("users", "email", v_purchase.getString("userID"));
				JSONObject v_pack = find("packs", "inAppPurchaseID", v_purchase.getString("inAppPurchaseID"));
				if (v_buyer == null || v_pack == null) {
					return fail(v_buyer == null ? "Unknown user" : "Unknown pack");
				}
				JSONArray v_owned = v_buyer.getJSONArray("products");
				for (int i = 0; i < v_pack.getJSONArray("productIDList").length(); i++) {
					String v_id = v_pack.getJSONArray("productIDList").getString(i);
					if (!v_owned.toString().contains('"' + v_id + '"')) {
						v_owned.put(v_id);
					}
				}
				return ok(new JSONObject().put("products", v_owned));
			case "version/validateVersion":
				return ok(new JSONObject().put("valid", String.valueOf(compareVersions(p_headers.getFirst("version"), m_data.getString("minimumVersion")) >= 0)));
			default:
				throw new NoSuchElementException(p_operation);
		}
	}

	private JSONObject register(boolean p_withPassword, Headers p_headers, JSONObject p_existing) throws JSONException {
		String v_email = p_headers.getFirst("email");
		if (p_existing != null) {
			return fail("The email " + v_email + " is already registered");
		}
		if (p_withPassword && !p_headers.getFirst("password").equals(p_headers.getFirst("passwordConfirmation"))) {
			return fail("The passwords do not match");
		}
		JSONObject v_user = new JSONObject().put("email", v_email).put("name", p_headers.getFirst(p_withPassword ? "name" : "firstName"))
			.put("products", new JSONArray());
		if (p_withPassword) {
			v_user.put("password", p_headers.getFirst("password"));
		}
		m_data.getJSONArray("users").put(v_user);
		return ok(new JSONObject().put("email", v_email).put("name", v_user.getString("name")));
	}

	/** A product as the client sees it: no store prices or resources; with a platform, its price there. */
	private static JSONObject productDTO(JSONObject p_product, String p_platform) throws JSONException {
		JSONObject v_dto = new JSONObject(p_product.toString());
		v_dto.remove("prices");
		v_dto.remove("resources");
		return p_platform == null ? v_dto : v_dto.put("price", p_product.getJSONObject("prices").getString(p_platform));
	}

	private JSONObject find(String p_list, String p_key, String p_value) throws JSONException {
		JSONArray v_items = m_data.getJSONArray(p_list);
		for (int i = 0; i < v_items.length(); i++) {
			if (v_items.getJSONObject(i).getString(p_key).equalsIgnoreCase(String.valueOf(p_value))) {
				return v_items.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject need(String p_list, String p_key, String p_value) throws JSONException {
		JSONObject v_item = find(p_list, p_key, p_value);
		if (v_item == null) {
			throw new NoSuchElementException(p_key + " " + p_value + " not found");
		}
		return v_item;
	}

	private static int compareVersions(String p_left, String p_right) {
		String[] v_left = p_left.split("\\.");
		String[] v_right = p_right.split("\\.");
		for (int i = 0; i < Math.max(v_left.length, v_right.length); i++) {
			int v_diff = (i < v_left.length ? Integer.parseInt(v_left[i]) : 0) - (i < v_right.length ? Integer.parseInt(v_right[i]) : 0);
			if (v_diff != 0) {
				return v_diff;
			}
		}
		return 0;
	}

	private static JSONObject ok(Object p_content) throws JSONException {
		return new JSONObject().put("success", "true").put("content", p_content);
	}

	private static JSONObject fail(String p_message) throws JSONException {
		return new JSONObject().put("success", "false").put("content", "").put("message", p_message);
	}

	private static String read(InputStream p_in) {
		Scanner v_scanner = new Scanner(p_in, "UTF-8").useDelimiter("\\A");
		return v_scanner.hasNext() ? v_scanner.next() : "";
	}
}
