/*
 * Calls the "Apk" plugin through the bridge helpers of AppTest and checks what it does to
 * Robolectric's shadow package manager, download manager and the activity's started intents. apk()
 * writes a zero-filled file in the app's external Download folder and registers archive info for
 * its path, so the plugin sees a package name and versionCode for that file. complete() enqueues a
 * download, writes the file, sets the request's status and broadcasts ACTION_DOWNLOAD_COMPLETE for
 * it. Each test starts from the fresh launch in AppTest.launch.
 */
package mg.moneka.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;

/** The plugin "Apk" called through the bridge as the web app calls it. */
public class ApkPluginTest extends AppTest {

    /**
     * The download tests reuse these options, so repeated calls target the same file,
     * moneka-2.3.apk.
     */
    private static final String GOOD = "{\"url\":\"https://updates.example/apk/moneka-2.3.apk\",\"name\":\"moneka-2.3.apk\"}";

    private ShadowPackageManager pm() {
        return shadowOf(ctx.getPackageManager());
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(ctx.getSystemService(DownloadManager.class));
    }

    /**
     * Robolectric hands out each started intent once and returns null when none is left, so a null
     * here means the last call opened nothing.
     */
    private Intent started() {
        return shadowOf(app.get()).getNextStartedActivity();
    }

    /**
     * The tests expect the installer's content URI to map this folder to "downloads/", as
     * assertInstaller checks.
     */
    private File inDownloads(String name) {
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
    }

    /** Writes an APK of this package and versionCode, of this many bytes, in the Download folder. */
    private File apk(String name, int versionCode, int bytes) throws Exception {
        File f = inDownloads(name);
        Files.write(f.toPath(), new byte[bytes]);
        PackageInfo info = new PackageInfo();
        // A versionCode of 0 or less gives the archive another app's package name, which the
        // completion test uses as a wrong file.
        info.packageName = versionCode > 0 ? ctx.getPackageName() : "com.other.app";
        info.setLongVersionCode(versionCode);
        pm().setPackageArchiveInfo(f.getPath(), info);
        return f;
    }

    private void assertInstaller(Intent i, String name) {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://mg.moneka.app.fileprovider/downloads/" + name, i.getData().toString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The read grant lets the installer open the content URI without its own access to the
        // folder.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void canInstallAndStoreFollowThePackageManager() throws Exception {
        // canInstall follows canRequestPackageInstalls both ways; store reports play once the
        // install source is the Play Store package.
        pm().setCanRequestPackageInstalls(false);
        assertFalse(ok("canInstall", "{}").getBoolean("allowed"));
        pm().setCanRequestPackageInstalls(true);
        assertTrue(ok("canInstall", "{}").getBoolean("allowed"));
        installFromPlay();
        assertTrue(ok("store", "{}").getBoolean("play"));
    }

    @Test
    public void copyCopiesTheInstalledApkToCacheShare() throws Exception {
        File src = new File(ctx.getFilesDir(), "base.apk");
        // Points the app's sourceDir at a file the test writes, so copy reads these three bytes.
        app.get().getApplicationInfo().sourceDir = src.getPath();
        Files.write(src.toPath(), new byte[] {1, 2, 3});
        String path = ok("copy", "{}").getString("path");
        assertEquals(new File(ctx.getCacheDir(), "share/moneka.apk").getAbsolutePath(), path);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        // With the source gone, copy rejects with "copy failed" rather than keeping the earlier
        // copy's path.
        src.delete();
        assertEquals("copy failed", error("copy", "{}"));
    }

    @Test
    public void settingsScreensOpenForThisApp() throws Exception {
        ok("openInstallSettings", "{}");
        Intent i = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:mg.moneka.app", i.getDataString());
        ok("openNotifSettings", "{}");
        i = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("mg.moneka.app", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void downloadEnqueuesOnceAndRefusesWhatItMustNot() throws Exception {
        // Plain http and a name holding "../" are both refused with the same "bad url" message.
        assertEquals("bad url", error("download", "{\"url\":\"http://updates.example/a.apk\",\"name\":\"moneka-2.3.apk\"}"));
        assertEquals("bad url", error("download", "{\"url\":\"https://updates.example/a.apk\",\"name\":\"../x.apk\"}"));
        // A smaller versionCode (42) in the folder: a successful download call is expected to
        // delete it.
        File old = apk("moneka-2.2.apk", 42, 100000);

        assertFalse(ok("download", GOOD).getBoolean("already"));
        assertFalse(old.exists());
        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request req = downloads().getRequest(0);
        assertEquals(Uri.fromFile(inDownloads("moneka-2.3.apk")),
                shadowOf(req).getDestination());
        assertEquals("application/vnd.android.package-archive", shadowOf(req).getMimeType());
        // Calling again while the request is pending answers already and enqueues nothing: the
        // count stays at 1.
        assertTrue(ok("download", GOOD).getBoolean("already"));
        assertEquals(1, downloads().getRequestCount());

        // With the package's requested permissions emptied, download rejects; after
        // installFromPlay the same state rejects with "play store", so the Play check answers
        // first.
        pm().getInternalMutablePackageInfo(ctx.getPackageName()).requestedPermissions = new String[0];
        assertEquals("external install required", error("download", GOOD));
        installFromPlay();
        assertEquals("play store", error("download", GOOD));
    }

    @Test
    public void downloadAnswersReadyForACompleteFile() throws Exception {
        apk("moneka-2.3.apk", 43, 100000);
        // A file already present with the newer code and 100000 bytes answers ready without
        // enqueueing anything.
        assertTrue(ok("download", GOOD).getBoolean("ready"));
        assertEquals(0, downloads().getRequestCount());
    }

    /** Starts a download and completes it as the device would; returns the "downloadDone" events so far. */
    private List<JSONObject> complete(String listener, int events, int status, int versionCode, int bytes) throws Exception {
        // Callers delete moneka-2.3.apk first; a complete file already there would answer ready
        // and enqueue nothing.
        ok("download", GOOD);
        // The count minus one names the newest request, used both to set its status and as the
        // broadcast's download id.
        long id = downloads().getRequestCount() - 1;
        apk("moneka-2.3.apk", versionCode, bytes);
        shadowOf(downloads().getRequest(id)).setStatus(status);
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return answers(listener, events);
    }

    @Test
    public void downloadCompletionOpensTheInstallerOnlyForAGoodFileInFront() throws Exception {
        String listener = post("addListener", "{\"eventName\":\"downloadDone\"}");
        pm().setCanRequestPackageInstalls(true);
        // Without window focus the completion answers ok with later set and no installer opens.
        app.windowFocusChanged(false);
        JSONObject later = complete(listener, 1, DownloadManager.STATUS_SUCCESSFUL, 43, 100000).get(0).getJSONObject("data");
        assertTrue(later.getBoolean("ok") && later.getBoolean("later"));
        assertNull(started());

        // Deleted so the next download call enqueues a new request instead of answering ready.
        inDownloads("moneka-2.3.apk").delete();
        app.windowFocusChanged(true);
        JSONObject done = complete(listener, 2, DownloadManager.STATUS_SUCCESSFUL, 43, 100000).get(1).getJSONObject("data");
        assertTrue(done.getBoolean("ok") && !done.has("later"));
        assertInstaller(started(), "moneka-2.3.apk");

        int events = 2;
        // Three wrong completions: a failed status, 99999 bytes (one short of the 100000 in good
        // cases), and versionCode 0, which gives another package name.
        for (int[] bad : new int[][] {{DownloadManager.STATUS_FAILED, 43, 100000}, {DownloadManager.STATUS_SUCCESSFUL, 43, 99999},
                {DownloadManager.STATUS_SUCCESSFUL, 0, 100000}}) {
            inDownloads("moneka-2.3.apk").delete();
            // Every completion adds one event to this listener's list, and answers returns them
            // all, so the newest sits at index events - 1.
            List<JSONObject> all = complete(listener, ++events, bad[0], bad[1], bad[2]);
            assertFalse(all.get(events - 1).getJSONObject("data").getBoolean("ok"));
            assertNull(started());
        }
    }

    @Test
    public void installOpensOnlyANewerFileWithPermission() throws Exception {
        // Code 42 is not newer than the installed app, so install finds no file and deletes this
        // one.
        File same = apk("moneka-2.2.apk", 42, 100000);
        assertEquals("no file", error("install", "{}"));
        assertFalse(same.exists());

        apk("moneka-2.3.apk", 43, 100000);
        // A newer file without install permission answers needPermission and opens nothing; once
        // permission is granted the installer opens.
        assertTrue(ok("install", "{}").getBoolean("needPermission"));
        assertNull(started());
        pm().setCanRequestPackageInstalls(true);
        ok("install", "{}");
        assertInstaller(started(), "moneka-2.3.apk");
    }

    @Test
    public void openUrlOpensOnlyTheDownloadSite() throws Exception {
        ok("openUrl", "{\"url\":\"https://updates.example/apk/moneka-2.3.apk\"}");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://updates.example/apk/moneka-2.3.apk", i.getDataString());
        // A URL on another host is refused with "bad url" and starts no activity.
        assertEquals("bad url", error("openUrl", "{\"url\":\"https://evil.example/apk/x.apk\"}"));
        assertNull(started());
    }
}
