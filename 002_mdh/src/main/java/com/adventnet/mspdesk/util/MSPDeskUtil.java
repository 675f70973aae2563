package com.adventnet.mspdesk.util;

import com.calvodex.mdh.MDHSettings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks of the MSP desk's helpdesk and customer-portal URLs.
 */
public class MSPDeskUtil {

	private static final MSPDeskUtil UTIL = new MSPDeskUtil();

	public static MSPDeskUtil getInstance() {
		return UTIL;
	}

	/**
	 * True when the input's alias URL is another helpdesk's alias URL or a customer portal's URL.
	 */
	public boolean validateCxportalAndPortalUrls(JSONObject inputJSON) {
		MDHSettings settings = MDHSettings.getInstance();
		String aliasURL = inputJSON.optString("alias_url");
		String currentHelpdeskId = String.valueOf(settings.getCurrentHelpdeskId());
		JSONObject helpdesks = settings.getConfiguration().getJSONObject("helpdesks");
		for (String helpdeskId : helpdesks.keySet()) {
			if (!helpdeskId.equals(currentHelpdeskId) && aliasURL.equals(helpdesks.getString(helpdeskId))) {
				return true;
			}
		}
		JSONArray portalURLs = settings.getConfiguration().getJSONArray("customerPortalURLs");
		for (int i = 0; i < portalURLs.length(); i++) {
			if (aliasURL.equals(portalURLs.getString(i))) {
				return true;
			}
		}
		return false;
	}
}
