package norsanix.usb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jna.Memory;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalUsbBridgeTest {
  private static final long PID = ProcessHandle.current().pid();

  /** An IPv4 table of one row per address, each on the given port and owned by the given pid. */
  private static Memory table(int port, long pid, byte[]... addresses) {
    // The layout is a 4-byte row count followed by 24-byte rows. Within a row, the address is at
    // offset 4, the port is big-endian at offsets 8 and 9, and the owner pid is at offset 20. One
    // row therefore takes 28 bytes.
    Memory table = new Memory(4 + 24L * addresses.length);
    table.clear();
    table.setInt(0, addresses.length);
    for (int row = 0; row < addresses.length; row++) {
      long base = 4 + 24L * row;
      table.write(base + 4, addresses[row], 0, 4);
      table.setByte(base + 8, (byte) (port >> 8));
      table.setByte(base + 9, (byte) port);
      table.setInt(base + 20, (int) pid);
    }
    return table;
  }

  @Test
  @Order(1)
  void startWithoutTheBridgeThrowsAndLeavesNoChild(@TempDir Path directory) {
    assertThrows(IOException.class, () -> LocalUsbBridge.start(directory));
    // A failed start must not leave a live child process behind.
    assertEquals(0, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
  }

  @Test
  @Order(2)
  void startThenReloadAdoptTheBridge() throws Exception {
    // Resolved against the working directory, so the test expects to run from the project root.
    Path stubs = Path.of("stubs").toAbsolutePath();
    LocalUsbBridge.start(stubs);
    new Socket("127.0.0.1", 8020).close();
    LocalUsbBridge.reload(stubs);
    new Socket("127.0.0.1", 8020).close();
    // Reload leaves exactly one live child, not a second one beside the first.
    assertEquals(1, ProcessHandle.current().children().filter(ProcessHandle::isAlive).count());
  }

  @Test
  void ownedLoopbackChecksOwnerAddressAndRowCount() throws IOException {
    byte[] loopback = {127, 0, 0, 1};
    byte[] any = {0, 0, 0, 0};
    assertTrue(LocalUsbBridge.ownedLoopback(table(8020, PID, loopback), 28,
        LocalUsbBridge.IPV4, PID));
    // With no row on port 8020 the answer is false, not an error.
    assertFalse(LocalUsbBridge.ownedLoopback(table(8021, PID, loopback), 28,
        LocalUsbBridge.IPV4, PID));
    assertThrows(IOException.class, () -> LocalUsbBridge.ownedLoopback(
        table(8020, PID + 1, loopback), 28, LocalUsbBridge.IPV4, PID));
    assertThrows(IOException.class, () -> LocalUsbBridge.ownedLoopback(
        table(8020, PID, any), 28, LocalUsbBridge.IPV4, PID));
    // Two rows need 52 bytes, but only 51 are declared.
    assertThrows(IOException.class, () -> LocalUsbBridge.ownedLoopback(
        table(8020, PID, loopback, loopback), 51, LocalUsbBridge.IPV4, PID));
  }

  @Test
  void ownedLoopbackReadsTheIpv6Layout() throws IOException {
    // The IPv6 layout puts the 16-byte address at row offset 0 (last byte 1), the port at offsets
    // 20 and 21, and the pid at offset 52. This gives 60 bytes for one row.
    Memory table = new Memory(60);
    table.clear();
    table.setInt(0, 1);
    table.setByte(4 + 15, (byte) 1);
    table.setByte(4 + 20, (byte) (8020 >> 8));
    table.setByte(4 + 21, (byte) 8020);
    table.setInt(4 + 52, (int) PID);
    assertTrue(LocalUsbBridge.ownedLoopback(table, 60, LocalUsbBridge.IPV6, PID));
    table.setInt(4 + 52, (int) PID + 1);
    assertThrows(IOException.class,
        () -> LocalUsbBridge.ownedLoopback(table, 60, LocalUsbBridge.IPV6, PID));
  }
}
