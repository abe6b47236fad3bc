/*
 * Stand-in for the vendor's sign-in and licence services, which this machine cannot reach. The
 * sign-in state is process-wide; a login with a non-empty user name and password signs in. The
 * licence server always refuses: getAuthInfo returns null.
 */
package com.web.main.wails.service;

import cn.hutool.json.JSONObject;

import u3007u30070u3007oO00u30078.u3007ooo8o088u3007.u4e281LlLu4e28i.AuthInfo;

public class WailsDeviceAuthService {
  private static volatile boolean loggedIn;

  public void login(JSONObject request) {
    if (!request.getStr("userName", "").isEmpty() && !request.getStr("password", "").isEmpty()) {
      loggedIn = true;
    }
  }

  public JSONObject getLoginUser() {
    return new JSONObject().set("loggedIn", loggedIn);
  }

  public AuthInfo getAuthInfo(JSONObject request) {
    return null;
  }
}
