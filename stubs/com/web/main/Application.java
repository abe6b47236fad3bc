/*
 * Stand-in for the vendor's desktop automation application, which this machine lacks. The login
 * service starts it headless with "--console=true --no-bridge"; this stand-in only returns.
 */
package com.web.main;

public final class Application {
  private Application() {
  }

  public static void main(String[] arguments) {
  }
}
