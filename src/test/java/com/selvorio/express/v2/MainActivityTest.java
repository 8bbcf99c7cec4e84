/*
 * Tests of MainActivity's start-up. They check that both plugins are registered, that an uncaught
 * exception is written as a short report to the "express_diagnostics" preferences before being
 * passed to the previous default handler, and that the next launch shows that report in a dialog
 * until it is dismissed. The crash test swaps the global default handler and resets the static
 * installed flag, and restores the handler in finally so later tests are not affected.
 */
package com.selvorio.express.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static SharedPreferences diagnostics() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("express_diagnostics", Context.MODE_PRIVATE);
  }

  @Test
  public void launchBuildsTheBridgeWithBothPlugins() throws Exception {
    WebPart app = WebPart.launch();
    // The print plugin only needs to be registered, while notifications is checked with a full
    // call and answer through the bridge.
    assertNotNull(app.activity.getBridge().getPlugin("ExpressPrint"));
    JSONObject answer = app.call("ExpressNotifications", "status", "{}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
  }

  @Test
  public void uncaughtExceptionIsSavedAsAShortReportAndHandedOn() {
    // The activity chains to whatever handler was the default when it installed its own, so this
    // stub must be set before launch in order to receive the handed-on error.
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    Throwable[] handedOn = new Throwable[1];
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn[0] = error);
    // The flag is static: a launch in an earlier test of this sandbox has installed the handler.
    ReflectionHelpers.setStaticField(MainActivity.class, "diagnosticsInstalled", false);
    try {
      WebPart.launch();
      // Five chained throwables, 1 to 5, which is more than the report keeps.
      Throwable crash = new IllegalStateException("1", new IllegalArgumentException("2",
        new ArithmeticException("3"))); // three causes, then two more
      crash.getCause().getCause().initCause(new NullPointerException("4"));
      crash.getCause().getCause().getCause().initCause(new UnsupportedOperationException("5"));
      // Calls the handler installed by launch directly, instead of crashing a real thread.
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

      assertSame(crash, handedOn[0]);
      // The report has a header line and then, for each throwable, its class name followed by
      // eight stack lines: IllegalStateException at 1, IllegalArgumentException at 1+9=10,
      // ArithmeticException at 19, and NullPointerException at 28.
      String[] lines = diagnostics().getString("last_crash", "").split("\n");
      assertEquals("Express 2.0.3 / Android 35", lines[0]);
      assertEquals("java.lang.IllegalStateException", lines[1]);
      assertTrue(lines[2], lines[2].startsWith(getClass().getName() + ".uncaughtExceptionIsSavedAsAShortReportAndHandedOn:"));
      assertEquals("java.lang.IllegalArgumentException", lines[10]);
      assertEquals("java.lang.NullPointerException", lines[28]);
      // Thirty-seven lines, meaning only the first four throwables are kept and the fifth is
      // dropped.
      assertEquals(1 + 4 * 9, lines.length);
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }

  @Test
  public void nextLaunchShowsTheReportUntilItIsClosed() {
    // commit() writes synchronously, so the launch on the next line already finds the stored
    // report.
    diagnostics().edit().putString("last_crash", "Express 2.0.3 / Android 35\njava.lang.IllegalStateException\n").commit();
    WebPart.launch();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Diagnóstico do fechamento", shadowOf(dialog).getTitle().toString());
    assertEquals("Express 2.0.3 / Android 35\njava.lang.IllegalStateException\n", shadowOf(dialog).getMessage().toString());

    // The neutral button copies the report to the clipboard but keeps it stored.
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    // The main looper is drained so that the click's posted work runs before the checks.
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(shadowOf(dialog).getMessage(), clipboard.getPrimaryClip().getItemAt(0).getText());
    assertNotNull(diagnostics().getString("last_crash", null));

    // The positive button deletes the stored report, so a second launch shows no new dialog and
    // the count stays at one.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(diagnostics().getString("last_crash", null));
    WebPart.launch();
    assertEquals(1, ShadowDialog.getShownDialogs().size());
  }
}
