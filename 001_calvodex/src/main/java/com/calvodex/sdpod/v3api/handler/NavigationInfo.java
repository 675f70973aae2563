package com.calvodex.sdpod.v3api.handler;

/**
 * Paging of a list operation; the instance entity has none.
 */
public class NavigationInfo {
}
