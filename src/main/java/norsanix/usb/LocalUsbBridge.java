package norsanix.usb;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class LocalUsbBridge {
  private static final int PORT = 8020;
  static final int IPV4 = 2;
  static final int IPV6 = 23;
  /**
   * The adopted bridge. shutdown clears it so that the exit callback no longer halts the JVM.
   */
  private static Process owned;
  private static boolean shutdownHookInstalled;

  interface IpHelper extends StdCallLibrary {
    // JNA has stdcall only on Windows; elsewhere the same library is called with the C convention.
    IpHelper INSTANCE = Native.load("iphlpapi", IpHelper.class, Platform.isWindows() ? Map.of()
        : Map.of(Library.OPTION_CALLING_CONVENTION, Function.C_CONVENTION));

    int GetExtendedTcpTable(Pointer table, IntByReference size, int sortedOrder, int family,
        int tableClass, int reserved);
  }

  static synchronized void start(Path directory) throws IOException, InterruptedException {
    if (owned != null && owned.isAlive()) throw new IOException("USB bridge is already running");
    Path bridgeDirectory = directory.resolve("bridgebin");
    Process child = new ProcessBuilder(bridgeDirectory.resolve("ios-bridge.exe").toString(),
        "-p=0", "-f=center", "-d=false").directory(bridgeDirectory.toFile())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    boolean adopted = false;
    try {
      child.getOutputStream().close();
      // Adoption needs the IPv4 listener; the IPv6 table is still checked so a
      // foreign or non-loopback listener on the port fails.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
      // Polls every 100 ms for up to 20 seconds. If the child exits, time runs out or a check
      // throws, finally kills the child.
      while (child.isAlive() && System.nanoTime() < deadline) {
        boolean ipv4 = inspectListeners(IPV4, child.pid());
        inspectListeners(IPV6, child.pid());
        if (ipv4 && child.isAlive()) {
          // Registered only once per process, so repeated reloads add no further hooks.
          if (!shutdownHookInstalled) {
            Runtime.getRuntime().addShutdownHook(new Thread(LocalUsbBridge::shutdown,
                "usb-bridge-stop"));
            shutdownHookInstalled = true;
          }
          owned = child;
          child.onExit().thenRun(() -> onExit(child));
          adopted = true;
          return;
        }
        Thread.sleep(100);
      }
      throw new IOException("USB bridge did not establish its local listener");
    } finally {
      if (!adopted) child.destroyForcibly();
    }
  }

  private static synchronized void shutdown() {
    Process current = owned;
    owned = null;
    if (current != null && current.isAlive()) current.destroyForcibly();
  }

  private static synchronized void onExit(Process exited) {
    // During reload this callback runs only after the lock is released. A successful start has
    // already replaced owned, so nothing happens. If the restart fails, owned still points at the
    // old process and the JVM halts.
    if (owned == exited) Runtime.getRuntime().halt(1);
  }

  static synchronized void reload(Path directory) throws IOException, InterruptedException {
    Process current = owned;
    if (current == null || !current.isAlive()) throw new IOException("USB bridge has exited");
    current.destroy();
    if (!current.waitFor(2, TimeUnit.SECONDS)) {
      current.destroyForcibly();
      if (!current.waitFor(2, TimeUnit.SECONDS)) throw new IOException("USB bridge did not stop");
    }
    start(directory);
  }

  private static boolean inspectListeners(int family, long pid) throws IOException {
    IntByReference size = new IntByReference();
    int result = IpHelper.INSTANCE.GetExtendedTcpTable(null, size, 0, family, 3, 0);
    // The first call passes no buffer to learn the size. While the result is 122, the call is
    // retried with the newly reported size, up to four times.
    for (int attempt = 0; attempt < 4 && result == 122; attempt++) {
      int length = size.getValue();
      if (length < 4 || length > 32 * 1024 * 1024) {
        throw new IOException("Invalid TCP table size");
      }
      try (Memory table = new Memory(length)) {
        result = IpHelper.INSTANCE.GetExtendedTcpTable(table, size, 0, family, 3, 0);
        if (result != 0) continue;
        return ownedLoopback(table, length, family, pid);
      }
    }
    throw new IOException("Cannot verify USB bridge TCP listeners (" + result + ")");
  }

  static boolean ownedLoopback(Pointer table, int length, int family, long pid)
      throws IOException {
    boolean ipv4 = family == IPV4;
    int expected = ipv4 ? 24 : 56;
    int rows = table.getInt(0);
    // Keeps rows within the buffer: for example, a 100-byte IPv4 buffer holds at most (100-4)/24 =
    // 4 rows.
    if (rows < 0 || rows > (length - 4) / expected) {
      throw new IOException("Incomplete TCP listener table");
    }
    boolean found = false;
    for (int row = 0; row < rows; row++) {
      long base = 4L + (long) row * expected;
      long port = base + (ipv4 ? 8 : 20);
      // The port's two bytes are in network order, so 0x1F 0x54 gives 31*256+84 = 8020.
      if (Byte.toUnsignedInt(table.getByte(port)) * 256
          + Byte.toUnsignedInt(table.getByte(port + 1)) != PORT) continue;
      long address = base + (ipv4 ? 4 : 0);
      int addressSize = ipv4 ? 4 : 16;
      for (int index = 0; index < addressSize; index++) {
        int allowed = ipv4 && index == 0 ? 127 : index == addressSize - 1 ? 1 : 0;
        if (Byte.toUnsignedInt(table.getByte(address + index)) != allowed) {
          throw new IOException("USB bridge listener address is outside the expected loopback");
        }
      }
      // Any listener on the port owned by another process throws, even if the child also listens
      // there.
      if (Integer.toUnsignedLong(table.getInt(base + (ipv4 ? 20 : 52))) != pid) {
        throw new IOException("USB bridge port is owned by another process");
      }
      found = true;
    }
    return found;
  }
}
