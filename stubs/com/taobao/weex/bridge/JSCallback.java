/*
 * Stand-in for the Weex host's script callback (the app host is not served; the host hands one
 * in for each callback argument): invoke answers once and spends it, invokeAndKeepAlive keeps it.
 */
package com.taobao.weex.bridge;

public interface JSCallback {
  void invoke(Object data);

  void invokeAndKeepAlive(Object data);
}
