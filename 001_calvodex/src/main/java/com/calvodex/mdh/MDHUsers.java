package com.calvodex.mdh;

import com.adventnet.authentication.SignInFilter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The users of mdh.json: each has an ID, a default helpdesk and roles per helpdesk.
 */
public class MDHUsers {

	private static final MDHUsers USERS = new MDHUsers();

	public static MDHUsers getInstance() {
		return USERS;
	}

	/**
	 * The ID of the signed-in user, or null when nobody is signed in or the user is unknown.
	 */
	public Long getUserId() {
		String userName = SignInFilter.getUserName();
		JSONObject user = userName == null ? null : findUser("name", userName);
		return user == null ? null : user.getLong("id");
	}

	public JSONArray getRolesForUser(Long userId) {
		JSONObject user = findUser("id", userId);
		return getRolesInHelpdesk(user, user.getLong("defaultHelpdesk"));
	}

	JSONArray getRolesInHelpdesk(JSONObject user, Long helpdeskId) {
		return user.getJSONObject("roles").optJSONArray(String.valueOf(helpdeskId));
	}

	JSONObject findUser(String key, Object value) {
		JSONArray users = MDHSettings.getInstance().getConfiguration().getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (String.valueOf(user.get(key)).equals(String.valueOf(value))) {
				return user;
			}
		}
		return null;
	}
}
