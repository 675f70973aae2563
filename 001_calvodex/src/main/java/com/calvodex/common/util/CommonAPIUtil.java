/*
 * Builds and runs an entity API request outside the normal HTTP path. Every overload funnels into
 * the fourteen-argument invokeAPICall, which resolves the entity and its handler, wraps the JSON
 * input in InputData, fills the request policy and transient values, and hands the request to the
 * handler. The returned APIRequest carries the outcome, including any failure messages collected
 * when a convenience operation fails.
 */
package com.calvodex.common.util;

import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.transaction.Status;

import org.json.JSONObject;

public class CommonAPIUtil extends APIFrameworkUtil{

	/**
	 * Overload taking an array of IDs, which reach the request in the InputData built here.
	 */
	public static APIRequest invokeAPICall(Long[] entityID,String entityName,EntityOperation operationName,JSONObject inputData,NavigationInfo navInfo,String conveinenceOperation,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient,Long userId,Boolean trackKeys,HashMap transientObj) throws Exception{
		// The InputData is built here because only this overload has the array of IDs. The
		// delegate's single-ID parameter gets null and this prepared input is passed through, so
		// the delegate skips its own construction.
		Entity entity=Entity.getByName(entityName);
		InputData  input=null;
		// Plain InputData is used when there is no input, the input is already an entity bean, or
		// no convenience operation is named. Only a named convenience operation with raw JSON gets
		// the custom-operation form.
		if(inputData==null || inputData instanceof EntityBeanObject || conveinenceOperation==null)
		{
			input=new InputData(inputData,entity,entityID,trackKeys);
			
		}
		else
		{
			input=InputData.getInputDataForCustomOperation(inputData,entity,entityID);
		}
		return invokeAPICall(entityName, null, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,Boolean.FALSE,input);
	}
	public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName,JSONObject inputData,NavigationInfo navInfo,String conveinenceOperation,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient,Long userId,Boolean trackKeys,HashMap transientObj) throws Exception{
	return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj,Boolean.FALSE);
}
	public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName,JSONObject inputData,NavigationInfo navInfo,String conveinenceOperation,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient,Long userId,Boolean trackKeys,HashMap transientObj,Boolean isImport) throws Exception{
		return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, skipBasicValidation, fromClient, userId, trackKeys, transientObj, isImport,null);
	}
	public static APIRequest invokeAPICall(String entityName,Long entityID,EntityOperation operationName,JSONObject inputData,NavigationInfo navInfo,String conveinenceOperation,Boolean skipAuthorization,Boolean skipBasicValidation,Boolean fromClient,Long userId,Boolean trackKeys,HashMap transientObj,Boolean isImport,InputData input) throws Exception{
		//Setup InputData
		Entity entity=Entity.getByName(entityName);
		EntityHandler eHandler=EntityLocator.getEntityHandler(entity);
		// A caller-supplied InputData wins; the same three-way choice as in the array overload
		// applies only when none is given.
		if (input == null){
			if(inputData==null || inputData instanceof EntityBeanObject || conveinenceOperation==null)
			{
				input=new InputData(inputData,entity,entityID,trackKeys);
				
			}
			else
			{
				input=InputData.getInputDataForCustomOperation(inputData,entity,entityID);
			}
		}
		
		// skipAuthorization and fromClient are assigned after getInstance, so they replace
		// whatever policy values the new request started with.
		APIRequest newAPIRequest=APIRequest.getInstance(input, navInfo, skipBasicValidation, operationName,isImport, userId);
		newAPIRequest.requestPolicy.skipAuthorization=skipAuthorization;
		newAPIRequest.fromClient=fromClient;
		newAPIRequest.requestPolicy.fromClient=fromClient;
		if(conveinenceOperation!=null){
			newAPIRequest.convenienceOperationName=conveinenceOperation;
		}
		
		// A request already in context, or an active JTA transaction, means this call joins the
		// existing transaction instead of starting its own.
		if(APIContext.getAPIRequest()!=null){
			newAPIRequest.beginNewTxn=false;
		}
		else if(Status.STATUS_ACTIVE == DataAccess.getTransactionManager().getStatus()){
			newAPIRequest.beginNewTxn=false;
		}
		
		
		// Each transient entry is copied under its key's string form; a null or empty map adds
		// nothing.
		if(transientObj!=null && !transientObj.isEmpty()){

			Iterator it = transientObj.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pair = (Map.Entry)it.next();

		        newAPIRequest.setTransientValue(pair.getKey().toString(), pair.getValue());
		    }
		}
		
		// With a convenience operation, a handler exception is not thrown but recorded as a
		// failure in the request's er messages, so callers must check those. Without one, the
		// exception propagates to the caller.
		if(conveinenceOperation!=null){
			try{
				eHandler.handleAPICall(newAPIRequest);
			}
			catch(Exception apiex){
				EntityMessages messages = new EntityMessages();
				messages.addFailure(apiex);
				newAPIRequest.er.addMessages(messages);
			}
			
		}
		else{
			
			eHandler.handleAPICall(newAPIRequest);
			
		}
		return newAPIRequest;
	}
	

	
}
