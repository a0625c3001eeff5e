/*
 * Stand-in for the Weex host's module base class (the app host is not served): the host sets
 * mWXSDKInstance and forwards its Activity's results and destruction to each module.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
  public WXSDKInstance mWXSDKInstance;

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  public void onActivityDestroy() {
  }
}
