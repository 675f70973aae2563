/*
 * Exercises CommonAPIUtil.invokeAPICall on the instance entity while the thread works in helpdesk
 * 3, reading the saved alias URL back from the shared configuration. The tests cover each overload
 * and how a call joins a running transaction or outer request. They also check how handler
 * failures are reported or thrown, and that some URLs are refused under the SCP licence mock.
 */
package com.calvodex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MSPMDHSettingsTest;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

public class CommonAPIUtilTest {

	private static JSONObject alias(String url) {
		return new JSONObject().put("alias_url", url);
	}

	private static String savedAlias() {
		// The alias is stored under the current helpdesk's ID as a string, here "3", which
		// inHelpdesk3 sets.
		return MDHSettings.getInstance().getConfiguration().getJSONObject("helpdesks").getString("3");
	}

	private static APIRequest update(JSONObject input, String convenienceOperation) throws Exception {
		return CommonAPIUtil.invokeAPICall("instance", null, EntityOperation.UPDATE, input, null, convenienceOperation, true, true, false, 1L, false, null);
	}

	@Before
	public void inHelpdesk3() {
		MDHThreadLocal.setHelpdesk(3L);
	}

	@After
	public void backToDefaultHelpdesk() {
		// Clearing the thread helpdesk makes later code fall back to the default helpdesk, so
		// helpdesk 3 does not leak into other tests.
		MDHThreadLocal.setHelpdesk(null);
	}

	@Test
	public void eachOverloadSavesAliasURL() throws Exception {
		HashMap<String, Object> transientValues = new HashMap<String, Object>();
		transientValues.put("source", "test");
		APIRequest request = CommonAPIUtil.invokeAPICall(new Long[]{3L}, "instance", EntityOperation.ADD, alias("https://a.example.com"), null, "setalias", true, true, false, 1L, false, transientValues);
		assertEquals("https://a.example.com", savedAlias());
		// Transient values handed to the call can be read on the returned request, and the ID
		// array holds the given ID.
		assertEquals("test", request.getTransientValue("source"));
		assertEquals(3L, request.inputData.ids[0].longValue());
		CommonAPIUtil.invokeAPICall("instance", 3L, EntityOperation.UPDATE, alias("https://b.example.com"), null, null, true, true, false, 1L, false, null);
		assertEquals("https://b.example.com", savedAlias());
		CommonAPIUtil.invokeAPICall("instance", 3L, EntityOperation.UPDATE, alias("https://c.example.com"), null, null, true, true, false, 1L, false, null, false);
		assertEquals("https://c.example.com", savedAlias());
		request = update(alias("https://d.example.com"), null);
		assertEquals("https://d.example.com", savedAlias());
		// With no transaction running, the call began and committed its own, so none remains
		// afterwards.
		assertTrue(request.beginNewTxn);
		assertNull(DataAccess.getTransactionManager().getTransaction());
	}

	@Test
	public void joinsRunningTransactionOrRequest() throws Exception {
		update(alias("https://kept.example.com"), null);
		DataAccess.getTransactionManager().begin();
		// Inside a running transaction the call joins it instead of beginning one, and the
		// rollback below undoes the URL through saveInstanceAliasURL's synchronization.
		assertFalse(update(alias("https://undone.example.com"), null).beginNewTxn);
		assertEquals("https://undone.example.com", savedAlias());
		DataAccess.getTransactionManager().rollback();
		assertEquals("https://kept.example.com", savedAlias());
		// An outer request in APIContext also makes the inner call join rather than begin a
		// transaction; the finally clears it so later tests start without one.
		APIContext.setAPIRequest(update(alias("https://outer.example.com"), null));
		try {
			assertFalse(update(alias("https://inner.example.com"), null).beginNewTxn);
		} finally {
			APIContext.setAPIRequest(null);
		}
	}

	@Test
	public void reportsOrThrowsHandlerFailures() throws Exception {
		try {
			CommonAPIUtil.invokeAPICall("nosuchentity", null, EntityOperation.ADD, alias("https://x.example.com"), null, null, true, true, false, 1L, false, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Empty input lacks alias_url; with a convenience operation the failure is recorded as one
		// message, and without one the JSONException is thrown.
		APIRequest request = update(new JSONObject(), "setalias");
		assertEquals(1, request.er.getMessages().get(0).getFailures().size());
		try {
			update(new JSONObject(), null);
			fail();
		} catch (JSONException expected) {
		}
	}

	@Test
	public void refusesURLOfAnotherHelpdeskOrPortalBehindLicence() throws Exception {
		update(alias("https://own.example.com"), null);
		// The returned mock must be closed, hence the finally, or the licence stays granted for
		// later tests.
		MockedStatic<ServiceDeskUtil> licence = MSPMDHSettingsTest.grantSCPLicence();
		try {
			String[] taken = {"https://hr.example.com", "https://portal.example.com"};
			for (String url : taken) {
				try {
					update(alias(url), null);
					fail();
				} catch (SDPAPIException refused) {
					assertEquals(11090, refused.code);
					assertEquals("alias_url", refused.field);
				}
				// A refused URL leaves the saved alias unchanged.
				assertEquals("https://own.example.com", savedAlias());
			}
			update(alias("https://new.example.com"), null);
			assertEquals("https://new.example.com", savedAlias());
		} finally {
			licence.close();
		}
	}
}
