/*
 * Robolectric tests that drive the ExpressNotifications plugin through WebPart, as the page would,
 * and then check the NotificationManager, PowerManager and AudioManager state directly. Each test
 * gets a freshly launched activity from launch(), so channel and system state never carry over
 * between tests. The tests cover three calls: prepare must add the missing channels without
 * touching existing ones, status must mirror what the system currently holds, and settings must
 * open a channel screen only for known channel ids.
 */
package com.selvorio.express.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressNotificationsPluginTest {
  /**
   * Replaced before every test, so each call goes to a new bridge and a new activity.
   */
  private WebPart app;
  private NotificationManager notifications;

  @Before
  public void launch() {
    app = WebPart.launch();
    notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Test
  public void prepareCreatesTheMissingChannelsAndKeepsExistingOnes() throws Exception {
    // Pre-created with low importance so the test can show that prepare leaves an existing
    // channel's name and importance as they are.
    notifications.createNotificationChannel(
      new NotificationChannel("express_quotes_sound_v1", "Cotações", NotificationManager.IMPORTANCE_LOW));

    assertTrue(app.call("ExpressNotifications", "prepare", "{}").getBoolean("success"));

    // Five in all, and the pre-made quotes channel is one of them, so prepare must have made the
    // rest.
    assertEquals(5, notifications.getNotificationChannels().size());
    NotificationChannel orders = notifications.getNotificationChannel("express_orders_sound_v1");
    assertEquals("Novos pedidos", orders.getName().toString());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, orders.getImportance());
    // The sound URI is built from the package name and the raw resource name, and the next line
    // checks that the resource exists under that name.
    assertEquals(Uri.parse("android.resource://com.selvorio.express.v2/raw/express_alert"), orders.getSound());
    assertEquals(R.raw.express_alert, app.activity.getResources().getIdentifier("express_alert", "raw", "com.selvorio.express.v2"));
    // The vibration pattern alternates off and on times in milliseconds: no delay, 200 on, 100
    // off, 200 on.
    assertArrayEquals(new long[]{0, 200, 100, 200}, orders.getVibrationPattern());
    assertEquals("Alertas operacionais", notifications.getNotificationChannel("express_alerts_sound_v1").getName().toString());
    NotificationChannel quotes = notifications.getNotificationChannel("express_quotes_sound_v1");
    assertEquals("Cotações", quotes.getName().toString());
    assertEquals(NotificationManager.IMPORTANCE_LOW, quotes.getImportance());
  }

  @Test
  public void statusReportsWhatTheSystemHolds() throws Exception {
    // A fresh sandbox has notifications enabled, no interruption filter, and the app not exempted
    // from battery optimization.
    JSONObject status = app.call("ExpressNotifications", "status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("permission"));
    assertFalse(status.getBoolean("doNotDisturb"));
    assertTrue(status.getBoolean("batteryOptimized"));

    // Each of the following steps flips one of the states checked above, so that every status
    // field is seen to follow the system.
    shadowOf(notifications).setNotificationsEnabled(false);
    notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
    shadowOf((PowerManager) app.activity.getSystemService(Context.POWER_SERVICE))
      .setIgnoringBatteryOptimizations("com.selvorio.express.v2", true);
    AudioManager audio = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
    audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0);
    // Created with a different name, default importance and no sound; status reports the system's
    // importance and sound for the channel but keeps its own name for it, "Novos pedidos".
    NotificationChannel orders = new NotificationChannel("express_orders_sound_v1", "Pedidos", NotificationManager.IMPORTANCE_DEFAULT);
    orders.setSound(null, null);
    notifications.createNotificationChannel(orders);

    status = app.call("ExpressNotifications", "status", "{}").getJSONObject("data");
    assertFalse(status.getBoolean("permission"));
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, status.getInt("ringerMode"));
    assertEquals(3, status.getInt("volume"));
    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), status.getInt("maxVolume"));
    assertTrue(status.getBoolean("doNotDisturb"));
    // batteryOptimized is the inverse of the exemption set above: exempt means not optimized.
    assertFalse(status.getBoolean("batteryOptimized"));
    // Channels are reported in a fixed order, with orders first and alerts last, whether or not
    // they exist.
    JSONArray channels = status.getJSONArray("channels");
    assertEquals(5, channels.length());
    JSONObject first = channels.getJSONObject(0);
    assertEquals("express_orders_sound_v1", first.getString("id"));
    assertEquals("Novos pedidos", first.getString("name"));
    assertTrue(first.getBoolean("exists"));
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, first.getInt("importance"));
    assertFalse(first.getBoolean("sound"));
    // No channel was created with this id in this test, so status reports it as absent, with
    // IMPORTANCE_NONE and no sound.
    JSONObject last = channels.getJSONObject(4);
    assertEquals("express_alerts_sound_v1", last.getString("id"));
    assertFalse(last.getBoolean("exists"));
    assertEquals(NotificationManager.IMPORTANCE_NONE, last.getInt("importance"));
    assertFalse(last.getBoolean("sound"));
  }

  @Test
  public void settingsOpensTheChannelScreenOnlyForOurChannels() throws Exception {
    // A known channel id leads to the channel's own settings screen, carrying both the channel id
    // and the package as extras.
    assertTrue(app.call("ExpressNotifications", "settings", "{\"channel\":\"express_reminders_sound_v1\"}").getBoolean("success"));
    Intent intent = shadowOf(app.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
    assertEquals("express_reminders_sound_v1", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    assertEquals("com.selvorio.express.v2", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    // An empty id, an unknown id that only shares a prefix with a real one, and a missing option
    // all fall back to the app-level screen with no channel extra; the options text is used as the
    // assertion message so a failure names its input.
    for (String options : new String[]{"{\"channel\":\"\"}", "{\"channel\":\"express_orders\"}", "{}"}) {
      assertTrue(app.call("ExpressNotifications", "settings", options).getBoolean("success"));
      intent = shadowOf(app.activity).getNextStartedActivity();
      assertEquals(options, Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
      assertEquals("com.selvorio.express.v2", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
      assertNull(intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
  }
}
