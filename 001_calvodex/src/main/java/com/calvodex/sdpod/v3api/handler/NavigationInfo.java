package com.calvodex.sdpod.v3api.handler;

/**
 * Paging of a list operation. The instance entity has no lists, so nothing is set here yet.
 */
public class NavigationInfo {
}
