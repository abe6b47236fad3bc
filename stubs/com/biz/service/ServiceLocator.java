/*
 * Stand-in for the vendor application's service locator: hands out its sign-in service.
 */
package com.biz.service;

import com.web.main.wails.service.WailsDeviceAuthService;

public final class ServiceLocator {
  private static final WailsDeviceAuthService LOGIN = new WailsDeviceAuthService();

  private ServiceLocator() {
  }

  public static WailsDeviceAuthService loginService() {
    return LOGIN;
  }
}
