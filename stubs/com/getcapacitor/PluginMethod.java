// Stand-in for Capacitor's Android bridge (see README): marks a method the bridge may call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lacks Capacitor's returnType element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
