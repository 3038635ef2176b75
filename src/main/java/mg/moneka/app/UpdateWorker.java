/*
 * Fetches a remote JSON version document and posts a system notification when its "code" is higher
 * than the installed versionCode. doWork returns early for a Play install, otherwise downloads the
 * document, compares both codes and stores the last notified code in the "moneka_update"
 * preferences so each server code alerts at most once. The notification language follows
 * ApkPlugin.lang. Any exception turns into a retry, and the connection is closed in finally.
 */
package mg.moneka.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Vérifie périodiquement si une nouvelle version existe.
 * Notifie SEULEMENT si la version du serveur est plus récente que la version
 * actuellement installée, et jamais deux fois pour la même version. Fonctionne
 * même app fermée (notification système).
 */
public class UpdateWorker extends Worker {

    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    private static final String CHANNEL = "moneka_updates";
    private static final String URL_VERSION = "https://app-updates.example/version.json";

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Sur Play Store, les MAJ passent par Google : jamais de vérification.
        if (ApkPlugin.isPlay(ctx)) return Result.success();
        // Declared outside the try so that finally can disconnect it even when opening or reading
        // fails.
        HttpURLConnection conn = null;
        try {
            // ?t= = cache-bust : jamais la version.json périmée servie par un
            // CDN/proxy (évite une notif fantôme ou une MAJ ignorée).
            conn = (HttpURLConnection) new URL(URL_VERSION + "?t=" + System.currentTimeMillis()).openConnection();
            // A timeout throws, which ends in Result.retry() instead of blocking the worker.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                // readLine drops line breaks; the joined text is still valid JSON.
                String line; while ((line = r.readLine()) != null) sb.append(line);
            }
            JSONObject j = new JSONObject(sb.toString());
            // A missing or non-numeric "code" gives 0, so no update is reported for any positive
            // installed code.
            long serverCode = j.optLong("code", 0);

            // Version installée (versionCode)
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            long installed;
            // getLongVersionCode only exists from API 28; older devices use the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installed = pi.getLongVersionCode();
            } else {
                installed = pi.versionCode;
            }

            SharedPreferences prefs = ctx.getSharedPreferences("moneka_update", Context.MODE_PRIVATE);
            // Example: server 12, installed 11, stored 0 notifies and stores 12. On the next run
            // 12 is not below 12, so nothing is shown until the server reaches 13.
            if (serverCode > installed) {
                // Anti-spam : n'alerte qu'une fois par version
                if (prefs.getLong("notified", 0) < serverCode) {
                    // Pas de notification si l'utilisateur les a refusées.
                    if (NotificationManagerCompat.from(ctx).areNotificationsEnabled()) {
                        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                        boolean en = "en".equals(ApkPlugin.lang(ctx));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Creating a channel that already exists does not change the settings
                            // the user chose for it.
                            nm.createNotificationChannel(new NotificationChannel(CHANNEL, en ? "Updates" : "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT));
                        }
                        // Tapping the notification opens the app's launch activity.
                        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
                        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
                        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, open,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
                                .setSmallIcon(R.drawable.ic_stat_moneka)
                                .setColor(0xFF6B3BEF).setContentTitle("Moneka " + j.optString("version", ""))
                                .setContentText(en ? "New version available." : "Nouvelle version disponible.")
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                                    en ? "A new version of Moneka is ready. Open the app to update it. Your data is kept."
                                       : "Une nouvelle version de Moneka est prête. Ouvre l'appli pour la mettre à jour. Tes données sont gardées."))
                                .setAutoCancel(true).setContentIntent(contentIntent).build();
                        // A fixed id makes a newer alert replace the previous one instead of
                        // stacking.
                        nm.notify(4242, n);
                        // Saved only after a notification is shown, so when notifications are
                        // disabled nothing is recorded and a later run can still alert.
                        prefs.edit().putLong("notified", serverCode).apply();
                    }
                }
            }
            return Result.success();
        } catch (Exception e) {
            // Network, JSON and package lookup failures all reschedule the work using
            // WorkManager's backoff.
            return Result.retry();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
