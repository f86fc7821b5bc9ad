// Stand-in for Capacitor's Android bridge (see README): a plugin's name and permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lacks Capacitor's requestCodes element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name();

  Permission[] permissions() default {};
}
