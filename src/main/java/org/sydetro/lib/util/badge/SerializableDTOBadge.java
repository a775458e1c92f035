package org.sydetro.lib.util.badge;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.sydetro.lib.util.aws.JSONUtils;

/**
 * Serializable wrapper of {@link DTOBadge}, converted to and from its JSON form.
 */
public class SerializableDTOBadge {

	private static final String TAG = "SerializableDTOBadge";

	private final String m_id;
	private final String m_path;
	private final Map m_names;
	private final String m_notEarnedImagePath;

	/**
	 * Builds instance. The names map is copied.
	 *
	 * @param p_id The badge id.
	 * @param p_path The badge path.
	 * @param p_names Language/badge text map. key: language, value: text.
	 * @param p_notEarnedImagePath The badge image path for not earned badges.
	 */
	public SerializableDTOBadge(String p_id, String p_path, Map p_names, String p_notEarnedImagePath) {
		// Every argument must be non-null: new String(null) and new HashMap(null) both throw.
		this.m_id = new String(p_id);
		this.m_path = new String(p_path);
		this.m_names = new HashMap(p_names);
		this.m_notEarnedImagePath = new String(p_notEarnedImagePath);
	}

	@Override
	public String toString()
	{
		// If a put fails, the error is logged and the JSON holding the fields added so far is
		// returned.
		JSONObject v_jsonObject = new JSONObject();

		try
		{
			v_jsonObject.put("badgeId", m_id);
			v_jsonObject.put("path", m_path);
			v_jsonObject.put("names", new JSONObject(m_names));
			v_jsonObject.put("notEarnedImagePath", m_notEarnedImagePath);
		}
		catch(JSONException v_e)
		{
			Log.e(TAG, "Failed to serialize DTOBadge", v_e);
		}

		return v_jsonObject.toString();
	}

	/**
	 * Builds a SerializableDTOBadge from its JSON form.
	 *
	 * @param p_json The JSON string containing the badge.
	 * @return A {@link SerializableDTOBadge} instance if the JSON was parsed successfully, null otherwise.
	 */
	public static SerializableDTOBadge dtoFromJson(String p_json)
	{
		SerializableDTOBadge v_ret = null;
		try
		{
			JSONObject v_jsonObject = new JSONObject(p_json);
			// Missing fields default to "" so the constructor's non-null rule holds for these
			// three.
			String v_id = v_jsonObject.optString("badgeId", "");
			String v_path = v_jsonObject.optString("path", "");
			String v_notEarnedImagePath = v_jsonObject.optString("notEarnedImagePath", "");
			JSONObject v_names = v_jsonObject.optJSONObject("names");
			Map<String, String> v_map = JSONUtils.json2map(v_names);

			v_ret = new SerializableDTOBadge(v_id, v_path, v_map, v_notEarnedImagePath);
		}
		catch(Exception v_e)
		{
			Log.e(TAG, "Failed to deserialize DTOBadge", v_e);
		}

		return v_ret;
	}
}
