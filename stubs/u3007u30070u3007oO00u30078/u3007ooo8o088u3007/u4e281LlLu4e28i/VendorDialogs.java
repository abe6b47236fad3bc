/*
 * Stand-in for the vendor application's dialog setup, run before its login dialog is shown. The
 * plain Swing dialog of the stand-in needs no setup, so it returns.
 */
package u3007u30070u3007oO00u30078.u3007ooo8o088u3007.u4e281LlLu4e28i;

public final class VendorDialogs {
  private VendorDialogs() {
  }

  public static void prepare() {
  }
}
