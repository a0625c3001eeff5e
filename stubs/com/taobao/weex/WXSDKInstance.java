/*
 * Stand-in for the Weex host's page instance (the app host that loads this plug-in is not served):
 * only what the modules use, the Context (the host Activity) that the page runs in.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
  private final Context context;

  public WXSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
