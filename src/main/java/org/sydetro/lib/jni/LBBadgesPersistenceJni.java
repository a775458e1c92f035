/*
 * Persists per-product badge data in two string maps held by UserPreferencesController, both keyed
 * by product id. One map stores each product's badge list as a JSON array of strings; persistList
 * writes it, and getPersistedBadges, getIdsArray and getListForId read it back. The other map
 * stores owned badge ids joined with ";"; earnBadge updates it, userOwnsBadge queries it and
 * resetOwnedBadges clears it.
 */
package org.sydetro.lib.jni;

import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.sydetro.lib.bookshelf.user.UserPreferencesController;
import org.sydetro.lib.util.badge.SerializableDTOBadge;

public class LBBadgesPersistenceJni {

	private static final String K_OWNED_BADGES = "owned-badges";
	private static final String K_BADGE_LIST_PER_APP = "badge-list-per-app";
	private static final String TAG = "LBBadgesPersistenceJni";

	/**
	 * Each element is stored as its toString text, which getListForId later parses back with
	 * SerializableDTOBadge.dtoFromJson.
	 */
	public static void persistList(String p_productId, List p_list) {
		JSONArray v_array = new JSONArray();
		for (Object v_badge : p_list) {
			v_array.put(v_badge.toString());
		}
		UserPreferencesController.sharedInstance().saveStringToMap(
				K_BADGE_LIST_PER_APP, p_productId, v_array.toString());
	}

	public static Map getPersistedBadges() {
		Map v_ret = UserPreferencesController.sharedInstance().getMapForKey(
				K_BADGE_LIST_PER_APP);
		return v_ret;
	}

	public static void earnBadge(String p_productId, String p_badgeId) {

		Set<String> v_set;

		String v_str = UserPreferencesController.sharedInstance()
				.getStringFromMap(K_OWNED_BADGES, p_productId, "");
		// An empty stored string means no badges yet, as after resetOwnedBadges. Adding to a set
		// makes a repeat earn a no-op: stored "b1;b2" plus "b3" saves three ids, while earning
		// "b2" again saves the same two.
		if (!v_str.isEmpty()) {
			v_set = UserPreferencesController.sharedInstance().getStringAsSet(
					v_str, ";");
		} else {
			v_set = new HashSet<String>(1);
		}

		v_set.add(p_badgeId);
		v_str = UserPreferencesController.sharedInstance().getSetAsString(
				v_set, ";");
		UserPreferencesController.sharedInstance().saveStringToMap(
				K_OWNED_BADGES, p_productId, v_str);

	}

	public static boolean userOwnsBadge(String p_productId, String p_badgeId) {
		boolean v_ret = false;

		String v_str = UserPreferencesController.sharedInstance()
				.getStringFromMap(K_OWNED_BADGES, p_productId, "");
		Set<String> v_set = UserPreferencesController.sharedInstance()
				.getStringAsSet(v_str, ";");
		v_ret = v_set.contains(p_badgeId);
		return v_ret;
	}

	public static String[] getIdsArray(Map p_map) {
		Set<String> v_keys = p_map.keySet();
		String[] v_ret = v_keys.toArray(new String[v_keys.size()]);
		return v_ret;
	}

	public static SerializableDTOBadge[] getListForId(Map p_map, String p_id) {

		SerializableDTOBadge[] v_ret = null;
		// A stored value that is not a valid JSON array is logged and yields null instead of an
		// array.
		try {
			String v_str = (String) p_map.get(p_id);
			JSONArray v_jsonArray = new JSONArray(v_str);
			int v_size = v_jsonArray.length();
			v_ret = new SerializableDTOBadge[v_size];

			for (int i = 0; i < v_size; i++) {
				v_ret[i] = SerializableDTOBadge.dtoFromJson(v_jsonArray
						.optString(i));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failure while gettingListForId", e);
		}
		return v_ret;
	}

	public static String getNameForLanguage(Map p_names, String p_language) {
		return (String) p_names.get(p_language);
	}

	public static void resetOwnedBadges(String p_productId) {

		UserPreferencesController.sharedInstance().saveStringToMap(
				K_OWNED_BADGES, p_productId, "");

	}

}
