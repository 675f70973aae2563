// Stand-in for the licence service: this build holds no SCP licence, so the check always refuses.
package com.adventnet.servicedesk.utils;

public class ServiceDeskUtil {

	public static boolean isSCPLicense() {
		return false;
	}
}
