/*
 * Runs MDHAction requests through the sign-in filter, which signs in the user named in an HTTP
 * Basic header. The get helper keeps each call's mocked response in a field, so verifications
 * check only the latest call, and returns whatever the action wrote to the body. A switch is
 * expected to answer the user's roles, set a cookie and store the new default helpdesk. Refusals,
 * a non-numeric id and other operations are expected to do none of that.
 */
package com.calvodex.mdh;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.authentication.SignInFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Base64;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class MDHActionTest {

	private HttpServletResponse response;

	/**
	 * GET /mdh.do as the user, through the sign-in filter as web.xml joins them.
	 */
	private String get(String user, String operation, String helpdeskId) throws Exception {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The filter takes the text before the first colon as the user name, e.g. alice from
		// alice:x, so the password part is never looked at.
		when(request.getHeader("Authorization")).thenReturn("Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes("UTF-8")));
		when(request.getParameter("operation")).thenReturn(operation);
		when(request.getParameter("helpdeskid")).thenReturn(helpdeskId);
		response = mock(HttpServletResponse.class);
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		new SignInFilter().doFilter(request, response, new FilterChain() {
			public void doFilter(ServletRequest req, ServletResponse res) throws IOException, ServletException {
				try {
					// Mapping and form are passed as null, so the operations tested here must work
					// without them.
					new MDHAction().execute(null, null, (HttpServletRequest) req, (HttpServletResponse) res);
				} catch (Exception e) {
					// Checked exceptions are wrapped to fit FilterChain and fail the test, so any
					// error a test expects must reach the response through sendError instead.
					throw new ServletException(e);
				}
			}
		});
		return body.toString();
	}

	@Test
	public void switchesToHelpdeskWhereUserHasRoles() throws Exception {
		assertEquals("{\"user_roles\":[\"Technician\",\"Requester\"]}", get("alice", "updatedefaulthelpdesk", "2"));
		ArgumentCaptor<Cookie> cookie = ArgumentCaptor.forClass(Cookie.class);
		// verify without a count demands exactly one addCookie call.
		verify(response).addCookie(cookie.capture());
		assertEquals("PORTALID=2 /", cookie.getValue().getName() + "=" + cookie.getValue().getValue() + " " + cookie.getValue().getPath());
		assertEquals(2L, MDHUsers.getInstance().findUser("name", "alice").getLong("defaultHelpdesk"));
	}

	@Test
	public void answersEmptyObjectWithoutSwitch() throws Exception {
		String[][] usersAndHelpdesks = {{"bob", "1"}, {"bob", null}, {"nobody", "3"}, {"bob", "3"}};
		for (int i = 0; i < usersAndHelpdesks.length; i++) {
			// The last one would switch, but not in an asset build.
			if (i == usersAndHelpdesks.length - 1) {
				// Set before get so the action sees it during the call; the finally below clears
				// it because system properties are shared by the whole JVM.
				System.setProperty("AssetBuild", "true");
			}
			try {
				assertEquals("{}", get(usersAndHelpdesks[i][0], "updatedefaulthelpdesk", usersAndHelpdesks[i][1]));
			} finally {
				System.clearProperty("AssetBuild");
			}
			// response belongs to this iteration's call, so each case is checked on its own.
			verify(response, never()).addCookie(any(Cookie.class));
		}
	}

	@Test
	public void refusesNonNumericIdAndIgnoresOtherOperations() throws Exception {
		assertEquals("", get("alice", "updatedefaulthelpdesk", "abc"));
		// The message is the one Java's number parsing gives for the input abc.
		verify(response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "For input string: \"abc\"");
		assertEquals("", get("alice", "other", "2"));
		verify(response, never()).sendError(anyInt(), anyString());
	}
}
