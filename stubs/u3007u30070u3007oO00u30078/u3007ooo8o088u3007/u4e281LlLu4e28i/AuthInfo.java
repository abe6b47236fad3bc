/*
 * Stand-in for the vendor licence service's answer. The licence server stand-in never grants one,
 * so nothing here creates it with data.
 */
package u3007u30070u3007oO00u30078.u3007ooo8o088u3007.u4e281LlLu4e28i;

public class AuthInfo {
  private Object data;

  public Object getData() {
    return data;
  }
}
