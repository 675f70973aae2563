package com.calvodex.mdh;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The SCP licence check, as the service desk's licence answers it.
 */
public class MDHLicense {

	public static boolean isSCPLicense() {
		return ServiceDeskUtil.isSCPLicense();
	}
}
