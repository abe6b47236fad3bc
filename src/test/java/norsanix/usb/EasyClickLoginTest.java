/*
 * Runs EasyClickLogin's main in a child JVM that uses this JVM's java command and class path, and
 * expects an unknown argument to make it exit with 2.
 */
package norsanix.usb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EasyClickLoginTest {
  @Test
  void wrongArgumentExitsWithTwo() throws Exception {
    Process process = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(),
        "-cp", System.getProperty("java.class.path"), EasyClickLogin.class.getName(), "--other")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(2, process.waitFor());
  }
}
