// Stand-in for the sign-in service: the user name of the request's HTTP Basic header is the signed-in
// user for that request. No password is checked.
package com.adventnet.authentication;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SignInFilter implements Filter {

	private static final ThreadLocal<String> USER_NAME = new ThreadLocal<String>();

	public static String getUserName() {
		return USER_NAME.get();
	}

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String header = ((HttpServletRequest) request).getHeader("Authorization");
		if (header != null && header.startsWith("Basic ")) {
			String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
			USER_NAME.set(credentials.split(":", 2)[0]);
		}
		try {
			chain.doFilter(request, response);
		} finally {
			USER_NAME.remove();
		}
	}

	public void destroy() {
	}
}
