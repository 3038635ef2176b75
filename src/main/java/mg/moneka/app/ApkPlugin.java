/*
 * Exposes two update paths to JavaScript through Capacitor: sideloading a downloaded APK when the
 * app was not installed from Google Play, and Play in-app flexible updates when it was. On the
 * sideload path, download() checks the install source, the manifest permission and the URL and
 * name, then queues a DownloadManager request into the app's external Downloads folder and records
 * pendingId and pendingName. The receiver registered in load() matches the completion id and calls
 * finish(), which checks the file and either opens the installer or emits "later" so that
 * install() can later pick the file through readyFile(). The Play methods share one lazily created
 * client and one progress listener, and handleOnDestroy releases both along with the receiver.
 */
package mg.moneka.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/* Téléchargeur de mise à jour in-app (DownloadManager) + lancement de l'installeur
   (FileProvider). Le fichier est écrit dans .../files/Download
   (setDestinationInExternalFilesDir) : pas de permission storage. */
@CapacitorPlugin(name = "Apk")
public class ApkPlugin extends Plugin {

    /**
     * The same MIME type goes on the DownloadManager request and on the installer intent, so the
     * system handles the file as a package archive.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /** Id DownloadManager du téléchargement en cours, -1 si aucun. */
    private long pendingId = -1;
    /**
     * finish() rebuilds the downloaded file's path from this name, so download() sets it together
     * with pendingId.
     */
    private String pendingName = "";

    /**
     * Reports the per-app "install unknown apps" grant through installAllowed(); before Android 8
     * it is always true.
     */
    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("allowed", installAllowed());
        call.resolve(ret);
    }

    /**
     * "play" uses the same isPlay() check that download() and the Play methods use, so a caller
     * can tell which update path will be accepted.
     */
    @PluginMethod
    public void store(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("play", isPlay(getContext()));
        call.resolve(ret);
    }

    /* Copie l'APK de l'appli dans cache/share pour le partage.
       path = chemin absolu, sans préfixe file://. */
    @PluginMethod
    public void copy(PluginCall call) {
        try {
            // sourceDir is the installed base APK, and each call overwrites the previous
            // share/moneka.apk with a full byte copy.
            java.io.File src = new java.io.File(getContext().getApplicationInfo().sourceDir);
            java.io.File dir = new java.io.File(getContext().getCacheDir(), "share");
            // The result of mkdirs is ignored; if the folder is missing, the FileOutputStream
            // throws and the call rejects with "copy failed".
            dir.mkdirs();
            java.io.File out = new java.io.File(dir, "moneka.apk");
            try (java.io.FileInputStream in = new java.io.FileInputStream(src);
                 java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            }
            JSObject ret = new JSObject();
            ret.put("path", out.getAbsolutePath());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("copy failed");
        }
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            Intent i;
            // From Android 8 the unknown-sources permission is granted per app, so the intent
            // targets this package's entry; older versions only have the global security screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
            } else {
                i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            // NEW_TASK lets startActivity succeed even when the context is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("settings");
        }
    }

    /* Paramètres notif de l'appli (Android 8+), sinon écran de détails de l'appli. */
    @PluginMethod
    public void openNotifSettings(PluginCall call) {
        try {
            Intent i;
            // From Android 8 the intent opens the app's notification channel settings; earlier
            // versions fall back to the app details screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            } else {
                i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getContext().getPackageName()));
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("settings");
        }
    }

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url", null);
        String name = call.getString("name", "moneka.apk");
        // Apps installed from Play are updated through the Play methods, so downloading an
        // external APK is refused.
        if (isPlay(getContext())) { call.reject("play store"); return; } // MAJ via Google Play : pas d'install externe
        if (!canInstallFromApp(getContext())) { call.reject("external install required"); return; } // APK = sideload
        // The URL must use https, and the name must be a single path segment ending in .apk:
        // "moneka-2.3.apk" passes, while "../x.apk" fails because '/' is not in the allowed set.
        if (url == null || !url.startsWith("https://") || name == null || !name.matches("[A-Za-z0-9._-]+\\.apk")) {
            call.reject("bad url"); return;
        }
        JSObject ret = new JSObject();
        // Only one download runs at a time; a repeated call answers already:true without queueing
        // anything.
        if (pendingId >= 0) { ret.put("already", true); call.resolve(ret); return; }
        try {
            // getExternalFilesDir can return null when external storage is unavailable; the scan
            // is then skipped and the download is still queued.
            java.io.File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            java.io.File[] files = dir != null ? dir.listFiles() : null;
            if (files != null) {
                for (java.io.File f : files) {
                    // A file of the same name with at least 100000 bytes counts as finished and
                    // answers ready:true without setting pendingId, so the caller installs it with
                    // install().
                    if (f.getName().equals(name) && f.length() >= 100000L) {
                        ret.put("already", false);
                        ret.put("ready", true); // déjà téléchargé
                        call.resolve(ret); return;
                    }
                    // Every other .apk, including a same-named file under the size threshold, is
                    // deleted before the new download starts.
                    if (f.getName().endsWith(".apk")) f.delete(); // purge les anciens téléchargés
                }
            }
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("Moneka")
                    .setDescription("Téléchargement de la mise à jour")
                    .setMimeType(APK_MIME)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // The returned id is what the completion receiver compares against, so it is stored
            // before the call resolves.
            pendingId = dm.enqueue(req);
            pendingName = name;
            ret.put("already", false);
            call.resolve(ret);
        } catch (Exception e) {
            // Resetting the id keeps a failed enqueue from blocking later download() calls with
            // already:true.
            pendingId = -1;
            call.reject("download failed");
        }
    }

    /** Receiver of download completions, registered in load() and unregistered at destroy. */
    private BroadcastReceiver downloadReceiver;

    @Override
    public void load() {
        downloadReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // ACTION_DOWNLOAD_COMPLETE is broadcast for every DownloadManager download, so
                // only the id recorded by download() is handled.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != pendingId) return; // pas notre téléchargement en cours : ignoré
                // The id is cleared before finish() runs, so download() accepts a new request
                // right away; pendingName stays set for finish().
                pendingId = -1;
                finish(id);
            }
        };
        // Registered once, when the plugin loads, so completion is caught even if the JS call that
        // started the download has already resolved; unregistered in handleOnDestroy.
        androidx.core.content.ContextCompat.registerReceiver(getContext(), downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                androidx.core.content.ContextCompat.RECEIVER_EXPORTED);
    }

    /* Fin d'un téléchargement : vérifie le statut, la taille et le paquet du fichier, puis lance
       l'installeur si l'écran est au premier plan, sinon signale « later ». */
    private void finish(long id) {
        JSObject done = new JSObject();
        try {
            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            boolean ok = false;
            // The completion broadcast also fires on failure or cancellation, so the row's status
            // is read to tell success apart.
            Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
            try {
                if (c != null && c.moveToFirst()) {
                    int st = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    ok = (st == DownloadManager.STATUS_SUCCESSFUL);
                }
            } finally { if (c != null) c.close(); }
            java.io.File f = new java.io.File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), pendingName);
            // The 100000-byte floor is the same one download() and readyFile() use; isOwnPackage()
            // parses the archive and rejects files that are not this app's package.
            if (!ok || !f.exists() || f.length() < 100000 || !isOwnPackage(f)) { // échec/annulation/APK tronqué ou d'un autre paquet
                done.put("ok", false);
                // This early exit emits its own event, so each completion emits "downloadDone"
                // exactly once.
                notifyListeners("downloadDone", done);
                return;
            }
            done.put("ok", true);
            // Installeur seulement si l'Activity est présente, pas en fin de vie, et a le focus.
            boolean seen = getActivity() != null && !getActivity().isFinishing()
                    && getActivity().hasWindowFocus();
            // Opening the installer needs both a visible Activity and the install grant; otherwise
            // "later" tells the caller to call install() once it can.
            if (seen && installAllowed()) openInstaller(f);
            else done.put("later", true); // install() sera appelé plus tard
        } catch (Exception e) {
            // Any exception is reported as ok:false and then emitted once by the shared notify
            // below.
            done.put("ok", false);
        }
        notifyListeners("downloadDone", done);
    }

    /* Lance l'installeur sur l'APK prêt. needPermission si l'autorisation d'installeur
       manque (auquel cas on ne lance rien). */
    @PluginMethod
    public void install(PluginCall call) {
        // readyFile() can also delete a leftover APK that is not newer than the running version,
        // so a stale file yields "no file".
        java.io.File f = readyFile();
        if (f == null) { call.reject("no file"); return; }
        // A missing grant resolves with needPermission instead of rejecting, so the caller can
        // call openInstallSettings() and retry.
        if (!installAllowed()) {
            JSObject r = new JSObject();
            r.put("needPermission", true);
            call.resolve(r);
            return;
        }
        try {
            openInstaller(f);
            call.resolve(new JSObject());
        } catch (Exception e) {
            call.reject("install failed");
        }
    }

    // --- Play In-App Updates (mode souple FLEXIBLE), seulement si installé via Play.

    private AppUpdateManager aum;
    /**
     * playUpdateStart() registers this listener at most once; handleOnDestroy unregisters it.
     */
    private InstallStateUpdatedListener playListener;

    // client Play : un seul par plugin, créé à la demande.
    private AppUpdateManager aum() {
        // Created on first use, so the Play client is never built on installs that never call a
        // Play method.
        if (aum == null) aum = AppUpdateManagerFactory.create(getContext());
        return aum;
    }

    @Override
    public void handleOnDestroy() {
        // Both objects must exist for there to be a registration to undo; failures are swallowed
        // so destroy still unregisters the download receiver.
        if (aum != null && playListener != null) {
            try { aum.unregisterListener(playListener); } catch (Exception ignored) {}
        }
        playListener = null;
        if (downloadReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; that is ignored and the
            // field is cleared either way.
            try { getContext().unregisterReceiver(downloadReceiver); } catch (Exception ignored) {}
            downloadReceiver = null;
        }
    }

    /** Vrai seulement si installé via Google Play. */
    public static boolean isPlay(Context ctx) {
        try {
            // From Android 11 the installer comes from getInstallSourceInfo; older versions use
            // getInstallerPackageName.
            String src = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ctx.getPackageManager().getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName()
                    : ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
            // "com.android.vending" is the Google Play Store package; a null installer, such as an
            // adb or sideload install, gives false.
            return "com.android.vending".equals(src);
        } catch (Exception e) {
            return false;
        }
    }

    /** Langue de l'appareil ("en", "fr", ...) : celle de la configuration courante. */
    public static String lang(Context ctx) {
        android.content.res.Configuration conf = ctx.getResources().getConfiguration();
        // From Android 7 the first entry of the locale list is used; older versions have a single
        // locale field.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? conf.getLocales().get(0) : conf.locale).getLanguage();
    }

    @PluginMethod
    public void playUpdateInfo(PluginCall call) {
        // Les MAJ in-app Play n'ont de sens qu'installé via Play : sinon on répond
        // toujours « pas de MAJ », sans toucher Play.
        JSObject none = new JSObject();
        none.put("available", false);
        none.put("code", 0);
        none.put("state", "none");
        if (!isPlay(getContext())) { call.resolve(none); return; }
        try {
            Task<AppUpdateInfo> task = aum().getAppUpdateInfo();
            task.addOnSuccessListener(info -> {
                String state = playStateName(info.installStatus());
                // An update in progress also counts as available, so the caller still sees it
                // after a restart: an installStatus of DOWNLOADED gives state "downloaded" and
                // available:true even when updateAvailability does not report UPDATE_AVAILABLE.
                boolean available = (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
                        || state.equals("downloaded") || state.equals("downloading");
                JSObject ret = new JSObject();
                ret.put("available", available);
                ret.put("code", info.availableVersionCode());
                ret.put("state", state);
                call.resolve(ret);
            });
            // A Play failure resolves with the same "none" answer that non-Play installs get,
            // instead of rejecting.
            task.addOnFailureListener(err -> call.resolve(none)); // indispo → pas de MAJ, on n'erreure pas
        } catch (Exception e) {
            call.resolve(none); // indispo → pas de MAJ, on n'erreure pas
        }
    }

    private static String playStateName(int installStatus) {
        if (installStatus == InstallStatus.DOWNLOADED) return "downloaded";
        // PENDING is reported as "downloading"; statuses not listed here, such as installing or
        // unknown, map to "none".
        if (installStatus == InstallStatus.DOWNLOADING || installStatus == InstallStatus.PENDING) return "downloading";
        if (installStatus == InstallStatus.FAILED) return "failed";
        if (installStatus == InstallStatus.CANCELED) return "canceled";
        if (installStatus == InstallStatus.INSTALLED) return "installed";
        return "none";
    }

    @PluginMethod
    public void playUpdateStart(PluginCall call) {
        // Borne identique : Play n'a de sens que via Play (cf playUpdateInfo).
        if (getActivity() == null || !isPlay(getContext())) { call.reject("not play"); return; }
        try {
            if (playListener == null) {
                // Publie l'état et le pourcentage de téléchargement via l'event "playUpdate".
                playListener = state -> {
                    JSObject p = new JSObject();
                    p.put("state", playStateName(state.installStatus()));
                    long total = state.totalBytesToDownload();
                    // The byte count is multiplied in long before dividing, for example 2500000 *
                    // 100 / 10000000 = 25; the total > 0 check avoids dividing by zero before Play
                    // knows the size.
                    if (total > 0) p.put("pct", (int) (state.bytesDownloaded() * 100 / total));
                    notifyListeners("playUpdate", p);
                };
                aum().registerListener(playListener);
            }
            Task<AppUpdateInfo> task = aum().getAppUpdateInfo();
            task.addOnSuccessListener(info -> {
                // An update that has already been downloaded is not restarted; the caller should
                // call playUpdateComplete().
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    JSObject ret = new JSObject();
                    ret.put("result", "downloaded");
                    call.resolve(ret);
                    return;
                }
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        Task<Integer> flow = aum().startUpdateFlow(
                                info, getActivity(),
                                AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE));
                        flow.addOnSuccessListener(result -> {
                            JSObject ret = new JSObject();
                            // RESULT_OK means the user accepted the flexible download; any other
                            // result, such as a decline, is reported as "later".
                            ret.put("result", result == Activity.RESULT_OK ? "accepted" : "later");
                            call.resolve(ret);
                        });
                        flow.addOnFailureListener(err -> call.reject("flow failed"));
                    } catch (Exception e) {
                        call.reject("flow failed");
                    }
                    return;
                }
                JSObject ret = new JSObject();
                // With no flexible update allowed, the answer is either a download already in
                // progress or "none".
                ret.put("result", info.installStatus() == InstallStatus.DOWNLOADING ? "downloading" : "none");
                call.resolve(ret);
            });
            task.addOnFailureListener(err -> call.reject("play unavailable"));
        } catch (Exception e) {
            call.reject("play unavailable");
        }
    }

    @PluginMethod
    public void playUpdateComplete(PluginCall call) {
        // completeUpdate installs a downloaded flexible update and restarts the app; aum() creates
        // the client if needed.
        try { aum().completeUpdate(); call.resolve(); }
        catch (Exception e) { call.reject("complete failed"); }
    }

    private boolean installAllowed() {
        // Before Android 8 there is no per-app install grant, so installing is always allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    /* Vrai si la permission REQUEST_INSTALL_PACKAGES est déclarée dans le manifeste,
       c.-à-d. si ce build peut installer un APK téléchargé. */
    private static boolean canInstallFromApp(Context ctx) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests no permissions, and the
            // result is then false.
            String[] perms = info.requestedPermissions;
            if (perms != null) for (String perm : perms)
                if ("android.permission.REQUEST_INSTALL_PACKAGES".equals(perm)) return true;
        } catch (Exception ignored) { /* introuvable : on refuse */ }
        return false;
    }

    /* L'APK prêt à installer (nom moneka-<vers>.apk, ≥100 Ko, même paquet, version > courante), ou null.
       Le plus récent est retenu. */
    private java.io.File readyFile() {
        java.io.File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) return null;
        java.io.File[] files = dir.listFiles();
        if (files == null) return null;
        java.io.File newest = null;
        for (java.io.File fl : files) {
            // Only names like "moneka-1.4.2.apk" qualify here, which is narrower than the names
            // download() accepts; among matches, the most recently modified file wins.
            if (fl.getName().matches("moneka-[0-9.]+\\.apk") && fl.length() >= 100000
                    && (newest == null || fl.lastModified() > newest.lastModified())) newest = fl;
        }
        if (newest != null) { // garde SUPÉRIEURE : un APK ≤ version courante est un résidu, jamais proposé
            try {
                PackageManager pm = getContext().getPackageManager();
                PackageInfo apk = pm.getPackageArchiveInfo(newest.getPath(), 0);
                PackageInfo cur = pm.getPackageInfo(getContext().getPackageName(), 0);
                // An archive that cannot be parsed or belongs to another package gets -1, which is
                // always at most cv, so it is deleted too. For example, APK 42 against current 42
                // is deleted, and 43 is kept.
                long av = (apk == null || !getContext().getPackageName().equals(apk.packageName)) ? -1
                        : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? apk.getLongVersionCode() : apk.versionCode);
                long cv = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? cur.getLongVersionCode() : cur.versionCode;
                if (av <= cv) { newest.delete(); newest = null; } // même version = résidu aussi
            } catch (Exception ignored) {}
        }
        return newest;
    }

    /* Ouvre dans le navigateur l'URL d'un APK, seulement sur le site de téléchargement. */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", null);
        // Only URLs under the fixed download site's APK path and ending in .apk are opened.
        if (url == null || !url.startsWith("https://updates.example/apk/") || !url.endsWith(".apk")) { call.reject("bad url"); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("browser unavailable");
        }
    }

    /* Vrai si l'archive est un APK du même paquet que l'appli. */
    private boolean isOwnPackage(java.io.File f) {
        // getPackageArchiveInfo returns null when the file is not a parsable APK, which counts as
        // not ours.
        PackageInfo apk = getContext().getPackageManager().getPackageArchiveInfo(f.getPath(), 0);
        return apk != null && getContext().getPackageName().equals(apk.packageName);
    }

    private void openInstaller(java.io.File f) {
        // The authority must match a FileProvider declared with this package name plus
        // ".fileprovider", and that provider must cover the external Downloads folder, or
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", f);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(uri, APK_MIME);
        // The read grant lets the system installer open the content URI, which it could not read
        // otherwise.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(i);
    }
}
