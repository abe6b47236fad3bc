/*
 * Stand-in for the vendor application's login dialog: a plain Swing dialog with a user name, a
 * password and a log-in button. It is shown without blocking the event thread and closes once the
 * service reports the user signed in.
 */
package com.web.main.view;

import cn.hutool.json.JSONObject;

import com.web.main.wails.service.WailsDeviceAuthService;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public final class UIUtils {
  private UIUtils() {
  }

  public static void showLoginDialog(WailsDeviceAuthService service) {
    JDialog dialog = new JDialog((Frame) null, "Log in", false);
    JTextField userName = new JTextField(20);
    JPasswordField password = new JPasswordField(20);
    JLabel status = new JLabel(" ");
    JButton login = new JButton("Log in");
    login.addActionListener(event -> {
      service.login(new JSONObject().set("userName", userName.getText())
          .set("password", new String(password.getPassword())));
      if (Boolean.TRUE.equals(service.getLoginUser().getBool("loggedIn"))) dialog.dispose();
      else status.setText("Sign-in failed");
    });
    dialog.setLayout(new GridLayout(0, 2, 4, 4));
    dialog.add(new JLabel("User name"));
    dialog.add(userName);
    dialog.add(new JLabel("Password"));
    dialog.add(password);
    dialog.add(status);
    dialog.add(login);
    dialog.getRootPane().setDefaultButton(login);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setVisible(true);
  }
}
