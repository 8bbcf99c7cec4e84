/*
 * Exposes a single plugin method that sends whatever the bridge's WebView currently shows to the
 * Android print service as a job named by JOB_NAME. The call resolves once the service accepts a
 * job and rejects when the service returns none or anything in between throws.
 */
package com.selvorio.express.v2;

import android.content.Context;
import android.print.PrintManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ExpressPrint")
public class ExpressPrintPlugin extends Plugin {
  /**
   * Used both as the print job's name and as the document adapter's name; the tests expect exactly
   * this string in the job list.
   */
  private static final String JOB_NAME = "Express";

  @PluginMethod
  public void print(PluginCall call) {
    // The WebView belongs to the main thread; plugin methods run on the bridge's own thread.
    getBridge().executeOnMainThread(() -> {
      try {
        // Printing needs the activity's PrintManager; with no activity this throws and rejects.
        PrintManager printer = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        // The web part lays out the page; Android's print service renders what the WebView shows.
        if (printer.print(JOB_NAME, getBridge().getWebView().createPrintDocumentAdapter(JOB_NAME), null) == null) {
          // A device with no print service hands back no job.
          call.reject("Este aparelho não tem serviço de impressão.");
        } else {
          // Resolves as soon as the job is queued; it does not wait for the printing to finish.
          call.resolve();
        }
      } catch (Exception error) {
        // Any other failure, such as a null activity or WebView, ends in this generic rejection,
        // so the call is never left without an answer.
        call.reject("Não foi possível imprimir.");
      }
    });
  }
}
