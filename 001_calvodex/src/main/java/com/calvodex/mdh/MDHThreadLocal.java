package com.calvodex.mdh;

/**
 * The helpdesk that the running thread works in.
 */
public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<Long>();

	public static Long getHelpdesk() {
		return HELPDESK.get();
	}

	public static void setHelpdesk(Long helpdeskId) {
		HELPDESK.set(helpdeskId);
	}
}
