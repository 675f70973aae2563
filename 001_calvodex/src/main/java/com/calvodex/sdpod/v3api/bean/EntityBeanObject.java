package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Entity data already in the entity's own form, as opposed to plain input JSON.
 */
public class EntityBeanObject extends JSONObject {
}
