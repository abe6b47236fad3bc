/*
 * Restores a vendor account login from credentials delivered through an RSA key exchange, and
 * reports the device's license state as a bit mask. restore() passes request() as the credential
 * supplier to one process-wide Gate. The Gate parses "name NUL password" bytes, rate-limits
 * attempts and maps outcomes to small status codes. readLicenses() fetches auth data for a device,
 * and licenseReceipt() packs its screen and device expiry states.
 */
package norsanix.usb;

import cn.hutool.json.JSONObject;

import com.web.main.wails.service.WailsDeviceAuthService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.DestroyFailedException;

import u3007u30070u3007oO00u30078.u3007ooo8o088u3007.u4e281LlLu4e28i.AuthInfo;

final class EasyClickAccount {
  /**
   * Shared by every restore() call, so the five-minute cooldown applies across the whole process.
   */
  private static final Gate gate = new Gate();

  interface Account {
    boolean signedIn();

    boolean login(JSONObject request);
  }

  @FunctionalInterface
  interface Exchange {
    byte[] fetch(byte[] publicKey) throws IOException;
  }

  static final class Gate {
    private long attempted;
    private boolean spent;

    /**
     * Returns 0 when already signed in or when login succeeds, 43 during cooldown and 40 for null
     * credentials. Returns 41 for malformed input or a failure before any attempt, 42 when login
     * leaves the user signed out, and 44 for a failure after an attempt. The finally block wipes
     * the credential bytes and the request on every path.
     */
    synchronized int tryOnce(Account account, Supplier<byte[]> supplier, long now) {
      byte[] value = null;
      JSONObject request = null;
      try {
        if (account.signedIn()) return 0;
        // The cooldown starts only once an attempt has been made. spent is never reset, so after
        // five minutes another try is allowed, but a later supplier failure reports 44.
        if (spent && now - attempted < TimeUnit.MINUTES.toNanos(5)) return 43;
        value = supplier.get();
        if (value == null) return 40;
        int split = -1;
        for (int i = 0; i < value.length; i++) {
          if (value[i] == 0) {
            if (split >= 0) return 41;
            split = i;
          }
        }
        // Exactly one NUL must split a non-empty name from a non-empty password, within 300 bytes.
        // For example, "ab\0cd" (5 bytes) gives split 2, with the name in bytes 0–1 and the
        // password in bytes 3–4. A leading or trailing NUL fails.
        if (split <= 0 || split == value.length - 1 || value.length > 300) return 41;
        request = new JSONObject();
        request.set("userName", new String(value, 0, split, StandardCharsets.UTF_8));
        request.set("password", new String(value, split + 1, value.length - split - 1,
            StandardCharsets.UTF_8));
        // Marked before login, so a login that throws still counts as an attempt and returns 44.
        spent = true;
        attempted = now;
        return account.login(request) ? 0 : 42;
      } catch (RuntimeException | LinkageError ex) {
        return spent ? 44 : 41;
      } finally {
        if (value != null) Arrays.fill(value, (byte) 0);
        if (request != null) request.clear();
      }
    }
  }

  // bit7 available; bit0-1 screen, bit2-3 device: 0/3 off, 1 active, 2 expired.
  static int readLicenses(String deviceId) {
    WailsDeviceAuthService service = new WailsDeviceAuthService();
    AuthInfo authInfo = service.getAuthInfo(new JSONObject().set("deviceId", deviceId));
    return licenseReceipt(deviceId, authInfo == null ? null : (JSONObject) authInfo.getData(),
        LocalDateTime.now(ZoneId.of("Asia/Shanghai")));
  }

  static int licenseReceipt(String current, JSONObject data, LocalDateTime now) {
    if (data == null || !current.equalsIgnoreCase(data.getStr("deviceId", ""))) return 0x80;
    // A missing record, or one for another device (compared case-insensitively), yields 0x80 with
    // both license fields zero. Example: device active (1) and screen expired (2) give 0x80 | 1<<2
    // | 2 = 0x86.
    return 0x80 | (license(data, "device", now) << 2) | license(data, "screen", now);
  }

  private static int license(JSONObject data, String kind, LocalDateTime now) {
    String flag = data.getStr(kind + "ExpFlag", "");
    String value = data.getStr(kind + "ExpTime", "");
    // Flag "0" with no time gives 3. An expiry at or before now gives 2 whatever the flag, and a
    // later expiry gives 1 only for flag "1". A blank or unparsable time with any other flag gives
    // 0.
    if ("0".equals(flag) && value.isBlank()) return 3;
    try {
      return !LocalDateTime.parse(value, EXPIRY).isAfter(now) ? 2 : ("1".equals(flag) ? 1 : 0);
    } catch (DateTimeParseException ex) {
      return 0;
    }
  }


  /**
   * STRICT resolution with uuuu rejects impossible day-of-month values instead of adjusting them.
   */
  private static final DateTimeFormatter EXPIRY = DateTimeFormatter
      .ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);

  /**
   * Sends a fresh 3072-bit public key and decrypts the 384-byte reply (3072/8) with OAEP SHA-256
   * under a fixed label, which the sender must also use. Every failure becomes an
   * IllegalStateException without a cause, which Gate treats as a runtime failure.
   */
  static byte[] request(Exchange exchange) {
    try {
      KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
      keyGenerator.initialize(3072);
      KeyPair keys = keyGenerator.generateKeyPair();
      try {
        byte[] wrapped = exchange.fetch(keys.getPublic().getEncoded());
        if (wrapped == null || wrapped.length != 384) throw new IllegalStateException();
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        byte[] label = "norsanix.local-usb.easyclick.v1".getBytes(StandardCharsets.US_ASCII);
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate(),
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
            new PSource.PSpecified(label)));
        return cipher.doFinal(wrapped);
      } finally {
        try {
          keys.getPrivate().destroy();
        } catch (DestroyFailedException ignored) {
        }
      }
    } catch (IOException | GeneralSecurityException ex) {
      throw new IllegalStateException("Login exchange failed");
    }
  }

  static int restore(Exchange exchange) {
    WailsDeviceAuthService service = new WailsDeviceAuthService();
    return gate.tryOnce(new Account() {
      public boolean signedIn() {
        JSONObject user = service.getLoginUser();
        return user != null && Boolean.TRUE.equals(user.getBool("loggedIn"));
      }

      public boolean login(JSONObject request) {
        service.login(request);
        // Success is judged by re-reading the login state, not by anything service.login returns.
        return signedIn();
      }
    }, () -> request(exchange), System.nanoTime());
  }
}
