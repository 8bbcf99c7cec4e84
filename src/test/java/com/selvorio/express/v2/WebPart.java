/*
 * Every call builds the bridge message JSON by hand, pushes it through the WebView's javascript
 * interface, and then runs the plugin thread and the main thread until both are idle. The answer
 * is read from the last script the bridge evaluated, and it is accepted only if its callbackId
 * matches the one just sent. Calls must run one at a time on a single WebPart instance, because
 * only the latest evaluated script is inspected.
 */
package com.selvorio.express.v2;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches MainActivity as the launcher does and calls its plugins as the page in its WebView does,
 * through the bridge's "androidBridge" interface. Robolectric has no WebView provider, which a
 * device has: the installed WebView package and ServiceWorkerController are stood in for here.
 */
final class WebPart {
  final MainActivity activity;
  /**
   * Gives each call its own callbackId, starting from 1, so a stale answer is not taken for a new
   * one.
   */
  private int callbacks = 0;

  private WebPart(MainActivity activity) {
    this.activity = activity;
  }

  static WebPart launch() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    // Must be set before the activity is built, because the bridge looks for an installed WebView
    // package while it starts up.
    ShadowWebView.setCurrentWebViewPackage(webView);
    return new WebPart(Robolectric.buildActivity(MainActivity.class).setup().get());
  }

  /** Posts the call as the page does and returns what the bridge sends back to it. */
  JSONObject call(String plugin, String method, String options) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    String callbackId = String.valueOf(++callbacks);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
        + "\",\"options\":" + options + ",\"type\":\"message\"}");
    // Plugin methods run on the bridge's own handler thread, so it is drained first; the main
    // looper follows for work the plugin posted there, such as printing and sending the answer
    // back.
    HandlerThread plugins = ReflectionHelpers.getField(activity.getBridge(), "handlerThread");
    shadowOf(plugins.getLooper()).idle();
    shadowOf(Looper.getMainLooper()).idle();
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    if (script == null || !script.startsWith(prefix)) throw new AssertionError("no answer: " + script);
    // Strips the "window.Capacitor.fromNative(" prefix and the trailing closing parenthesis,
    // leaving the answer's JSON object.
    JSONObject answer = new JSONObject(script.substring(prefix.length(), script.length() - 1));
    if (!answer.getString("callbackId").equals(callbackId)) throw new AssertionError("no answer to " + method);
    return answer;
  }

  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Gives no service worker settings and ignores the client, which is just enough for the
      // bridge's setup to go ahead.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
