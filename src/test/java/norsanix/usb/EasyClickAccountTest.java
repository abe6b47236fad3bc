/*
 * Tests EasyClickAccount against the stub sign-in service. restore() hands a public key to a
 * callback that must return encrypted credentials. Gate.tryOnce returns numbered statuses and
 * enforces a cooldown measured against the nanosecond value passed as its last argument.
 * licenseReceipt packs device and screen licence states into one int, with 0x80 always set. The
 * stub's sign-in state is a static flag, so a successful restore leaves the whole JVM signed in.
 */
package norsanix.usb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;

import com.web.main.wails.service.WailsDeviceAuthService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.junit.jupiter.api.Test;

class EasyClickAccountTest {
  /**
   * Gate timestamps are nanoseconds, so the cooldown boundary is tested at this value and one
   * below it.
   */
  private static final long FIVE_MINUTES = TimeUnit.MINUTES.toNanos(5);

  /** An account whose login answers as given, counting the calls. */
  private static final class FakeAccount implements EasyClickAccount.Account {
    boolean answer;
    int logins;

    public boolean signedIn() {
      return false;
    }

    public boolean login(JSONObject request) {
      logins++;
      return answer;
    }
  }

  @Test
  void restoreSignsInWithCredentialsEncryptedUnderTheSentKey() throws Exception {
    AtomicBoolean fetched = new AtomicBoolean();
    // The callback gets the public key as X.509 encoded bytes and must return a name and password
    // joined by a NUL byte, encrypted with RSA-OAEP using SHA-256, MGF1 with SHA-256 and the ASCII
    // label shown.
    int status = EasyClickAccount.restore(publicKey -> {
      fetched.set(true);
      try {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)),
            new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
                new PSource.PSpecified("norsanix.local-usb.easyclick.v1"
                    .getBytes(StandardCharsets.US_ASCII))));
        return cipher.doFinal("name\0password".getBytes(StandardCharsets.UTF_8));
      } catch (GeneralSecurityException ex) {
        throw new IllegalStateException(ex);
      }
    });
    assertEquals(0, status);
    assertTrue(fetched.get());
    // Read through a fresh stub instance; this works because the stub keeps the sign-in flag
    // static.
    assertTrue(new WailsDeviceAuthService().getLoginUser().getBool("loggedIn"));
  }

  @Test
  void gateRejectsMissingAndMalformedCredentialsWithoutAttempting() {
    EasyClickAccount.Gate gate = new EasyClickAccount.Gate();
    FakeAccount account = new FakeAccount();
    // Status 40 means no credentials were supplied.
    assertEquals(40, gate.tryOnce(account, () -> null, 0));
    // Rejected in turn: empty name, empty password, no separator, two separators, and a 301-byte
    // value.
    for (String value : new String[]{"\0pw", "name\0", "name", "a\0b\0c", "a\0" + "b".repeat(299)}) {
      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      assertEquals(41, gate.tryOnce(account, () -> bytes, 0), value);
      // After each rejection the caller's credential array has been zeroed in place.
      assertArrayEquals(new byte[bytes.length], bytes);
    }
    // A supplier that throws counts as malformed (41) on a fresh gate.
    assertEquals(41, gate.tryOnce(account, () -> {
      throw new IllegalStateException();
    }, 0));
    // None of the rejections reached login.
    assertEquals(0, account.logins);
    // An already signed-in account returns 0 without calling login or using credentials.
    assertEquals(0, gate.tryOnce(new EasyClickAccount.Account() {
      public boolean signedIn() {
        return true;
      }

      public boolean login(JSONObject request) {
        throw new AssertionError();
      }
    }, () -> null, 0));
  }

  @Test
  void gateCoolsDownFiveMinutesAfterAnAttempt() {
    EasyClickAccount.Gate gate = new EasyClickAccount.Gate();
    FakeAccount account = new FakeAccount();
    // Status 42 is a login that returned false; it starts the cooldown at time 0.
    assertEquals(42, gate.tryOnce(account, () -> "a\0b".getBytes(StandardCharsets.UTF_8), 0));
    // One nanosecond before five minutes the gate answers 43 and does not call login.
    assertEquals(43, gate.tryOnce(account, () -> "a\0b".getBytes(StandardCharsets.UTF_8),
        FIVE_MINUTES - 1));
    assertEquals(1, account.logins);
    // At exactly five minutes the cooldown is over, yet a throwing supplier now gives 44, not the
    // 41 a fresh gate gives.
    assertEquals(44, gate.tryOnce(account, () -> {
      throw new IllegalStateException();
    }, FIVE_MINUTES));
    account.answer = true;
    // A successful login returns 0 and is the second real attempt.
    assertEquals(0, gate.tryOnce(account, () -> "a\0b".getBytes(StandardCharsets.UTF_8),
        FIVE_MINUTES));
    assertEquals(2, account.logins);
  }

  @Test
  void licenseReceiptPacksDeviceAndScreenStates() {
    LocalDateTime now = LocalDateTime.of(2026, 6, 1, 12, 0, 0);
    // With no licence data only the 0x80 bit is set, as it is when the device ID differs.
    assertEquals(0x80, EasyClickAccount.licenseReceipt("dev", null, now));
    assertEquals(0x80, EasyClickAccount.licenseReceipt("dev",
        new JSONObject().set("deviceId", "other").set("deviceExpFlag", "0"), now));
    // "DEV" matches "dev", so the ID comparison ignores case. The result is 0x80 | 2 | 1 << 2: the
    // device expires one second after now, and the screen expires exactly at now.
    assertEquals(0x86, EasyClickAccount.licenseReceipt("dev", new JSONObject()
        .set("deviceId", "DEV")
        .set("deviceExpFlag", "1").set("deviceExpTime", "2026-06-01 12:00:01")
        .set("screenExpFlag", "1").set("screenExpTime", "2026-06-01 12:00:00"), now));
    // With both flags 0 and a future screen time, the result is 0x80 | 0x0C: the device bits stay
    // 0 and the screen field is 3.
    assertEquals(0x80 | 3 << 2, EasyClickAccount.licenseReceipt("dev", new JSONObject()
        .set("deviceId", "dev").set("deviceExpFlag", "0")
        .set("screenExpFlag", "0").set("screenExpTime", "2027-01-01 00:00:00"), now));
    // An impossible date (February 30) and an unparseable time both leave only 0x80.
    assertEquals(0x80, EasyClickAccount.licenseReceipt("dev", new JSONObject()
        .set("deviceId", "dev").set("deviceExpFlag", "1").set("deviceExpTime", "2027-02-30 00:00:00")
        .set("screenExpFlag", "1").set("screenExpTime", "soon"), now));
  }

  @Test
  void readLicensesReportsNoLicenceWhenTheServerRefuses() {
    // The stub's getAuthInfo returns null, which yields the no-licence value.
    assertEquals(0x80, EasyClickAccount.readLicenses("dev"));
  }
}
