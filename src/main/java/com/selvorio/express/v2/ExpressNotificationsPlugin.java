/*
 * Exposes three calls to the app's web layer for Android notification channels covering five fixed
 * categories. prepare creates any missing channel with the bundled alert sound and vibration.
 * status reports the notification permission, ringer mode, notification volume, Do Not Disturb and
 * battery-optimization state, plus each channel's existence, importance and sound. settings opens
 * the system page for one channel or for the app's notifications. IDS and NAMES are parallel
 * arrays, so entry i of each describes the same channel and both must keep the same length and
 * order.
 */
package com.selvorio.express.v2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ExpressNotifications")
public class ExpressNotificationsPlugin extends Plugin {
  /**
   * Channel ids, looked up by id, so changing one makes the next prepare call create a new channel
   * rather than alter the old one.
   */
  private static final String[] IDS = {
    "express_orders_sound_v1", "express_quotes_sound_v1", "express_reminders_sound_v1",
    "express_updates_sound_v1", "express_alerts_sound_v1"
  };
  /**
   * User-visible channel names, matched to IDS by index.
   */
  private static final String[] NAMES = {
    "Novos pedidos", "Novas cotações", "Lembretes", "Atualizações de entregas", "Alertas operacionais"
  };

  @PluginMethod
  public void prepare(PluginCall call) {
    try {
      // Channels exist only from Android 8.0 (API 26); on older versions nothing is created and
      // the call still resolves.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < IDS.length; i++) {
          // An existing channel is left as it is, so sound, vibration or importance the user
          // changed on it is not overwritten.
          if (manager.getNotificationChannel(IDS[i]) == null) {
            NotificationChannel channel = new NotificationChannel(IDS[i], NAMES[i], NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Avisos do Express Entregas com som. Configure o toque nesta categoria.");
            // The sound is the app's raw resource express_alert, addressed through an
            // android.resource URI built from the package name.
            channel.setSound(Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/express_alert"), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            channel.enableVibration(true);
            // Wait 0 ms, vibrate 200 ms, pause 100 ms, vibrate 200 ms.
            channel.setVibrationPattern(new long[]{0, 200, 100, 200});
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(channel);
          }
        }
      }
      call.resolve();
    } catch (Exception error) {
      call.reject("Não foi possível preparar os canais de notificação.");
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    try {
      Context context = getContext();
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      JSObject result = new JSObject();
      result.put("permission", NotificationManagerCompat.from(context).areNotificationsEnabled());
      result.put("ringerMode", audio.getRingerMode());
      result.put("volume", audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
      result.put("maxVolume", audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
      // Any filter other than INTERRUPTION_FILTER_ALL, such as priority-only, alarms-only or none,
      // counts as Do Not Disturb.
      result.put("doNotDisturb", manager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL);
      // True when the app is not exempted from battery optimizations.
      result.put("batteryOptimized", !power.isIgnoringBatteryOptimizations(context.getPackageName()));
      JSArray channels = new JSArray();
      // Below Android 8.0 the channels array is sent empty.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        for (int i = 0; i < IDS.length; i++) {
          NotificationChannel channel = manager.getNotificationChannel(IDS[i]);
          JSObject item = new JSObject();
          item.put("id", IDS[i]);
          item.put("name", NAMES[i]);
          item.put("exists", channel != null);
          // A missing channel reports IMPORTANCE_NONE and sound false.
          item.put("importance", channel == null ? NotificationManager.IMPORTANCE_NONE : channel.getImportance());
          item.put("sound", channel != null && channel.getSound() != null);
          channels.put(item);
        }
      }
      result.put("channels", channels);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Não foi possível conferir as configurações do Android.");
    }
  }

  @PluginMethod
  public void settings(PluginCall call) {
    try {
      String channel = call.getString("channel", "");
      boolean known = false;
      // An empty or unknown channel leaves known false; the loop does not stop at a match, but the
      // OR keeps known true.
      for (String id : IDS) known = known || id.equals(channel);
      // Open the channel's own settings when it is one of ours, otherwise the app's notification settings
      Intent intent = known && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, channel)
        : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      getActivity().startActivity(intent);
      call.resolve();
    } catch (Exception error) {
      // Reached when the settings screen cannot be started; the message asks the user to open it
      // by hand.
      call.reject("Abra as notificações do Express nas configurações do Android.");
    }
  }
}
