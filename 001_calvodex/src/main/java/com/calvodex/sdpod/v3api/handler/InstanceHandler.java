package com.calvodex.sdpod.v3api.handler;

import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;

/**
 * The instance entity: adding or updating it saves the helpdesk's alias URL.
 */
public class InstanceHandler extends EntityHandler {

	protected void process(APIRequest request) throws Exception {
		MDHSettings.getInstance().saveInstanceAliasURL(request.operation, request.inputData.data);
	}
}
