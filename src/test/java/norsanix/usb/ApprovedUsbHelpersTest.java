/*
 * Tests ApprovedUsbHelpers: current() fetching the catalog from the HTTPS URL held in the
 * norsanix.usb.catalog property, parse() rejecting every deviation from a strict schema-1 catalog,
 * and identityDigest() refusing malformed versions. serve runs once before all tests and makes a
 * self-signed localhost key, trusts it JVM-wide and starts a loopback server. Each fetch then
 * rewrites the property and calls current(). stop shuts the server and clears the property.
 */
package norsanix.usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApprovedUsbHelpersTest {
  /**
   * Two distinct 64-character lowercase hex entries; the parse test shows that an uppercase or
   * 63-character variant of the same form is rejected.
   */
  private static final String A = "a".repeat(64);
  private static final String B = "b".repeat(64);
  /**
   * Assigned once in serve and read by fetch for its port and by stop.
   */
  private static HttpsServer server;

  /** Serves the catalog over HTTPS on loopback, with a key made for this run and trusted here. */
  @BeforeAll
  static void serve(@TempDir Path directory) throws Exception {
    Path keys = directory.resolve("keys.p12");
    char[] password = "changeit".toCharArray();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool")
        .toString(), "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1",
        "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", "changeit")
        .inheritIO().start();
    // A non-zero keytool exit fails setup here rather than later at a missing or empty keystore.
    assertEquals(0, keytool.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(keys.toFile())) {
      store.load(input, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
    keyManagers.init(store, password);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
    // The same store is the trust store, so the one self-signed certificate is both presented by
    // the server and accepted by the client.
    trustManagers.init(store);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
    // Process-wide and never reset: every HttpsURLConnection made later in this JVM trusts the
    // test certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    // Port 0 lets the system pick a free port, which fetch reads back through getAddress().
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String catalog = "{\"schema\":1,\"approved\":[\"" + A + "\",\"" + B + "\"]}";
      // For /big the body is the catalog plus 327,680 spaces (320 × 1024), so the JSON itself is
      // still valid.
      byte[] body = (path.equals("/big") ? catalog + " ".repeat(320 * 1024) : catalog)
          .getBytes(StandardCharsets.UTF_8);
      // The large body is chunked, so only the streamed count can stop it.
      exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200,
          path.equals("/big") ? 0 : body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      } catch (IOException ignored) {
      }
    });
    server.start();
  }

  @AfterAll
  static void stop() {
    server.stop(0);
    System.clearProperty("norsanix.usb.catalog");
  }

  private static Set<String> fetch(String path) throws IOException {
    // Uses the name localhost, not the numeric loopback address, so it matches the certificate's
    // SAN.
    System.setProperty("norsanix.usb.catalog",
        "https://localhost:" + server.getAddress().getPort() + path);
    return ApprovedUsbHelpers.current();
  }

  @Test
  void currentReadsTheCatalogNamedByTheProperty() throws IOException {
    // Any path other than /missing and /big serves the two-entry catalog.
    assertEquals(Set.of(A, B), fetch("/catalog.json"));
  }

  @Test
  void currentRejectsAFailedOrOversizeAnswer() {
    assertThrows(IOException.class, () -> fetch("/missing"));
    assertThrows(IOException.class, () -> fetch("/big"));
  }

  @Test
  void parseRejectsAnythingButAStrictSchemaOneCatalog() {
    // Each entry breaks one rule: schema as a string, schema as a decimal, an unknown key, no
    // approved key, a repeated key, trailing content, a repeated entry, uppercase hex, a
    // 63-character entry, and a top-level array.
    String[] bad = {
        "{\"schema\":\"1\",\"approved\":[]}",
        "{\"schema\":1.0,\"approved\":[]}",
        "{\"schema\":1,\"approved\":[],\"extra\":0}",
        "{\"schema\":1,\"other\":[]}",
        "{\"schema\":1,\"approved\":[],\"approved\":[]}",
        "{\"schema\":1,\"approved\":[]} {}",
        "{\"schema\":1,\"approved\":[\"" + A + "\",\"" + A + "\"]}",
        "{\"schema\":1,\"approved\":[\"" + A.toUpperCase() + "\"]}",
        "{\"schema\":1,\"approved\":[\"" + A.substring(1) + "\"]}",
        "[1]",
    };
    for (String value : bad) {
      assertThrows(IOException.class,
          () -> ApprovedUsbHelpers.parse(value.getBytes(StandardCharsets.UTF_8)), value);
    }
  }

  @Test
  void identityDigestHashesOnlyWellFormedVersions() throws Exception {
    // The expected digest is lowercase hex SHA-256 of the three arguments joined by newlines.
    String expected = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
        .digest("thumb\n1.2.3+b_4-rc\nabc".getBytes(StandardCharsets.UTF_8)));
    assertEquals(expected, ApprovedUsbHelpers.identityDigest("thumb", "1.2.3+b_4-rc", "abc"));
    // Null, empty, a leading dot, an embedded newline and 65 characters each yield null, whether
    // given as the second or the third argument.
    for (String version : new String[]{null, "", ".1", "1\n2", "1".repeat(65)}) {
      assertNull(ApprovedUsbHelpers.identityDigest("thumb", version, "abc"));
      assertNull(ApprovedUsbHelpers.identityDigest("thumb", "1", version));
    }
  }
}
