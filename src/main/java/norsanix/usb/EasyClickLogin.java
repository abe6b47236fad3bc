/*
 * Runs a USB login session as two processes of the same Java runtime and classpath. With no
 * arguments, main starts the bridge and the application headless, then launches itself with the
 * dialog argument and exits with that child's status. The child shows the vendor login dialog and
 * returns once no dialog has been open for two seconds. A shutdown hook bounds how long exit may
 * take.
 */
package norsanix.usb;

import com.biz.service.ServiceLocator;
import com.web.main.Application;
import com.web.main.view.UIUtils;

import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import u3007u30070u3007oO00u30078.u3007ooo8o088u3007.u4e281LlLu4e28i.VendorDialogs;

public final class EasyClickLogin {
  /**
   * Volatile because the shutdown guard thread reads it when halting.
   */
  private static volatile int exitStatus = 1;
  private static final String DIALOG_ARGUMENT = "--account-dialog";

  private static int runLoginService() throws IOException, InterruptedException {
    // This process stays headless; the dialog child is started with headless=false.
    System.setProperty("java.awt.headless", "true");
    // The current working directory serves as both the bridge's base directory and the child's
    // working directory.
    Path directory = Path.of("").toAbsolutePath().normalize();
    String java = ProcessHandle.current().info().command()
        .orElseThrow(() -> new IOException("USB login runtime path is unavailable"));
    ProcessBuilder builder = new ProcessBuilder(java, "-Dfile.encoding=UTF-8",
        "-Djava.awt.headless=false", "-cp", System.getProperty("java.class.path"),
        EasyClickLogin.class.getName(), DIALOG_ARGUMENT)
        .directory(directory.toFile())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD);
    // The bridge and the application start before the dialog child, so a bridge failure throws
    // before any child exists.
    LocalUsbBridge.start(directory);
    Application.main(new String[]{"--console=true", "--no-bridge"});
    Process child = builder.start();
    try {
      // Nothing is ever written to the child, so its input is closed at once.
      child.getOutputStream().close();
      return child.waitFor();
    } finally {
      // Reached when waitFor is interrupted or throws; the child is then killed rather than left
      // running.
      if (child.isAlive()) child.destroyForcibly();
    }
  }

  private static void showVendorDialog() throws Exception {
    VendorDialogs.prepare();
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    // Each dialog that opens while this listener is registered is raised and given focus.
    AWTEventListener shown = event -> {
      if (event instanceof WindowEvent window
          && window.getID() == WindowEvent.WINDOW_OPENED
          && window.getWindow() instanceof Dialog dialog) {
        dialog.toFront();
        dialog.requestFocus();
      }
    };
    toolkit.addAWTEventListener(shown, AWTEvent.WINDOW_EVENT_MASK);
    try {
      SwingUtilities.invokeAndWait(() -> UIUtils.showLoginDialog(ServiceLocator.loginService()));
      AtomicBoolean found = new AtomicBoolean();
      long seen = System.nanoTime();
      for (;;) {
        // Return once no dialog has been showing for two seconds.
        SwingUtilities.invokeAndWait(() -> {
          found.set(false);
          for (Window window : Window.getWindows()) {
            if (window instanceof Dialog && window.isShowing()) {
              found.set(true);
              break;
            }
          }
        });
        // Polls every 100 ms on the event thread, and any visible dialog restarts the two-second
        // window.
        if (found.get()) seen = System.nanoTime();
        else if (System.nanoTime() - seen >= TimeUnit.SECONDS.toNanos(2)) return;
        Thread.sleep(100);
      }
    } finally {
      toolkit.removeAWTEventListener(shown);
    }
  }

  private static void boundShutdown() {
    // Runs from the shutdown hook. As a daemon it ends when shutdown completes, so it halts with
    // exitStatus only if shutdown is still running 12 seconds later.
    Thread guard = new Thread(() -> {
      try {
        TimeUnit.SECONDS.sleep(12);
      } catch (InterruptedException ignored) {
        return;
      }
      Runtime.getRuntime().halt(exitStatus);
    }, "usb-account-shutdown-deadline");
    guard.setDaemon(true);
    guard.start();
  }

  public static void main(String[] arguments) {
    // Only no arguments or exactly the dialog argument are accepted. Anything else exits with 2
    // before the hook is installed.
    boolean dialog = arguments.length == 1 && DIALOG_ARGUMENT.equals(arguments[0]);
    if (arguments.length != 0 && !dialog) {
      System.exit(2);
      return;
    }
    Runtime.getRuntime().addShutdownHook(new Thread(
        EasyClickLogin::boundShutdown, "usb-account-shutdown"));
    try {
      if (dialog) {
        showVendorDialog();
        exitStatus = 0;
      } else {
        exitStatus = runLoginService();
      }
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      exitStatus = 1;
    } catch (Exception | LinkageError error) {
      System.err.println("USB login " + (dialog ? "dialog" : "service")
          + " failed: " + error.getClass().getSimpleName());
      exitStatus = 1;
    }
    System.exit(exitStatus);
  }
}
