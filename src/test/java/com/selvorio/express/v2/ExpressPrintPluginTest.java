/*
 * Checks the print plugin through the bridge both with and without a print service.
 * ShadowPrintService replaces PrintManager.print in the first test only: it records each job name
 * and returns a job, so the plugin takes its resolve branch. Without the shadow, the second test
 * sees the reject branch and its message.
 */
package com.selvorio.express.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ExpressPrintPluginTest {
  /** The device's print service: takes every job it is given. */
  @Implements(PrintManager.class)
  public static class ShadowPrintService {
    static final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      jobs.add(name);
      // The PrintJob constructor is reached through reflection with an empty job info and a null
      // manager, which gives the plugin a non-null job to resolve on.
      return ReflectionHelpers.callConstructor(PrintJob.class,
        ClassParameter.from(PrintJobInfo.class, new PrintJobInfo()), ClassParameter.from(PrintManager.class, null));
    }
  }

  @Test
  @Config(shadows = ShadowPrintService.class)
  public void printHandsThePageToThePrintService() throws Exception {
    // Cleared first because the static list outlives the test instance.
    ShadowPrintService.jobs.clear();
    JSONObject answer = WebPart.launch().call("ExpressPrint", "print", "{}");
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // Exactly one job, carrying the plugin's job name.
    assertEquals(List.of("Express"), ShadowPrintService.jobs);
  }

  @Test
  public void printIsRejectedWithoutAPrintService() throws Exception {
    JSONObject answer = WebPart.launch().call("ExpressPrint", "print", "{}");
    assertFalse(answer.getBoolean("success"));
    assertEquals("Este aparelho não tem serviço de impressão.", answer.getJSONObject("error").getString("message"));
  }
}
