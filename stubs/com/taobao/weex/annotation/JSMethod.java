/*
 * Stand-in for the Weex host's annotation on the module methods that script may call (the app
 * host is not served); uiThread = false runs the method on the host's script thread.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
  boolean uiThread() default true;
}
