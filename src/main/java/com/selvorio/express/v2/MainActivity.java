/*
 * Starts the Capacitor bridge with two plugins and keeps a small crash log. On the first onCreate
 * of the process it wraps the default uncaught-exception handler so that a trimmed stack report is
 * saved to SharedPreferences. On each onCreate it shows any saved report in a dialog that offers
 * to copy or clear it.
 */
package com.selvorio.express.v2;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * Static so the handler is wrapped only once per process; without it, each recreation of the
   * activity would chain another wrapper.
   */
  private static boolean diagnosticsInstalled = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    final SharedPreferences diagnostics = getSharedPreferences("express_diagnostics", MODE_PRIVATE);
    if (!diagnosticsInstalled) {
      diagnosticsInstalled = true;
      final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
      // Save a short crash report so it can be shown on the next launch
      Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
        try {
          StringBuilder report = new StringBuilder("Express 2.0.3 / Android ").append(Build.VERSION.SDK_INT).append('\n');
          Throwable cause = error;
          int causes = 0;
          // Keeps at most four throwables of the chain: causes++ < 4 lets 0 to 3 through. Keeps
          // eight frames each, because frames++ >= 8 breaks on the ninth frame.
          while (cause != null && causes++ < 4) {
            report.append(cause.getClass().getName()).append('\n');
            int frames = 0;
            for (StackTraceElement frame : cause.getStackTrace()) {
              if (frames++ >= 8) break;
              report.append(frame.getClassName()).append('.').append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append('\n');
            }
            cause = cause.getCause();
          }
          // commit writes synchronously, so the report is saved before the process ends.
          diagnostics.edit().putString("last_crash", report.toString()).commit();
        } catch (Throwable ignored) {}
        // Errors while writing the report are swallowed, so the previous handler or the kill still
        // runs.
        if (previous != null) previous.uncaughtException(thread, error);
        else android.os.Process.killProcess(android.os.Process.myPid());
      });
    }
    // Registered before super.onCreate, which builds the bridge.
    registerPlugin(ExpressNotificationsPlugin.class);
    registerPlugin(ExpressPrintPlugin.class);
    super.onCreate(savedInstanceState);
    final String crash = diagnostics.getString("last_crash", null);
    // The report stays saved until Fechar is pressed, so copying or dismissing the dialog shows it
    // again on the next launch.
    if (crash != null) {
      new AlertDialog.Builder(this)
        .setTitle("Diagnóstico do fechamento")
        .setMessage(crash)
        .setNeutralButton("Copiar código", (dialog, which) -> {
          ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          clipboard.setPrimaryClip(ClipData.newPlainText("Express diagnóstico", crash));
        })
        .setPositiveButton("Fechar", (dialog, which) -> diagnostics.edit().remove("last_crash").apply())
        .show();
    }
  }
}
