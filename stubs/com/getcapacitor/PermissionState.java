// Stand-in for Capacitor's Android bridge (see README): the states Plugin.getPermissionState returns.
package com.getcapacitor;

/**
 * Lacks Capacitor's DENIED state.
 */
public enum PermissionState { GRANTED, PROMPT, PROMPT_WITH_RATIONALE }
