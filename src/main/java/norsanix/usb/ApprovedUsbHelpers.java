/*
 * Fetches and validates a catalog of approved USB helper identities, and computes the identity
 * digest that callers look up in it. current() downloads the catalog over HTTPS with size, time
 * and redirect limits, then passes the bytes to parse(). parse() accepts only a strict schema-1
 * object and returns an immutable set of lowercase SHA-256 hex strings.
 */
package norsanix.usb;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class ApprovedUsbHelpers {
  private static final URI CATALOG =
      URI.create("https://download.vendor.example/usb/helpers-v1.json");
  /**
   * 320 KiB, that is 327,680 bytes. It is checked against the declared length, against the
   * streamed total, and again in parse().
   */
  private static final int MAX_BYTES = 320 * 1024;
  private static final int MAX_ENTRIES = 4096;
  private static final Pattern VERSION = Pattern.compile("[A-Za-z0-9][A-Za-z0-9.+_-]{0,63}");
  private static final Pattern DIGEST = Pattern.compile("[0-9a-f]{64}");
  /**
   * Duplicate keys and any data after the root value make readTree fail, so a catalog cannot carry
   * two conflicting "approved" arrays.
   */
  private static final ObjectMapper JSON = new ObjectMapper()
      .enable(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY)
      .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

  /**
   * Hashes the three values joined by newlines. Returns null when the version or build value is
   * null or is not 1–64 characters from the VERSION alphabet, so neither of those two parts can
   * contain a newline.
   */
  static String identityDigest(String signingThumbprint, String version, String buildSha256) {
    if (version == null || buildSha256 == null
        || !VERSION.matcher(version).matches() || !VERSION.matcher(buildSha256).matches()) {
      return null;
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(digest.digest(
          (signingThumbprint + "\n" + version + "\n" + buildSha256).getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  static Set<String> parse(byte[] value) throws IOException {
    if (value.length > MAX_BYTES) throw new IOException("USB helper catalog exceeds size limit");
    JsonNode root = JSON.readTree(value);
    // Exactly two members are allowed. The first is a schema that is an integer equal to 1, so the
    // string "1" or 1.0 fail. The second must be the approved array; any other second key leaves
    // path() missing, and the array check below fails.
    if (root == null || !root.isObject() || root.size() != 2
        || !root.path("schema").isIntegralNumber() || !"1".equals(root.path("schema").asText())) {
      throw new IOException("Unknown USB helper catalog format");
    }
    JsonNode approved = root.path("approved");
    if (!approved.isArray() || approved.size() > MAX_ENTRIES) {
      throw new IOException("Invalid approved list");
    }
    Set<String> result = new HashSet<>();
    for (JsonNode node : approved) {
      String identity = node.textValue();
      // Each entry must be a text node of 64 lowercase hex characters, and a repeat is caught
      // because add returns false.
      if (identity == null || !DIGEST.matcher(identity).matches() || !result.add(identity)) {
        throw new IOException("Invalid or duplicate approved identity");
      }
    }
    return Set.copyOf(result);
  }

  static Set<String> current() throws IOException {
    // Marks the start of the call. The read loop aborts once 6 seconds have passed since then, on
    // top of the 3-second per-read timeout.
    long started = System.nanoTime();
    // The system property norsanix.usb.catalog, when set, replaces the catalog address.
    URI catalog = URI.create(System.getProperty("norsanix.usb.catalog", CATALOG.toString()));
    HttpsURLConnection connection = (HttpsURLConnection) catalog.toURL().openConnection();
    connection.setConnectTimeout(3_000);
    connection.setReadTimeout(3_000);
    connection.setUseCaches(false);
    connection.setInstanceFollowRedirects(false);
    try {
      // An unknown length is reported as -1 and passes here, so the streamed loop below still caps
      // the size.
      if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > MAX_BYTES) {
        throw new IOException("USB helper catalog unavailable");
      }
      try (var input = connection.getInputStream()) {
        byte[] chunk = new byte[8 * 1024];
        var output = new ByteArrayOutputStream();
        for (int read; (read = input.read(chunk)) != -1; ) {
          if (output.size() + read > MAX_BYTES
              || System.nanoTime() - started >= TimeUnit.SECONDS.toNanos(6)) {
            throw new IOException("USB helper catalog transfer limit");
          }
          output.write(chunk, 0, read);
        }
        return parse(output.toByteArray());
      }
    } finally {
      connection.disconnect();
    }
  }
}
