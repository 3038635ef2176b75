/*
 * Runs the scheduled "moneka-update-check" work through WorkManager's test driver against
 * UpdateServer and checks notification 4242. Each test sets what version.json answers, forces one
 * period with constraints met, and reads the run attempt count, the server's request count and the
 * posted notifications. The JVM default SSL socket factory is swapped to trust the server for each
 * test and restored after it.
 */
package mg.moneka.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mg.moneka.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** UpdateWorker, run by WorkManager's test driver as MainActivity schedules it. */
public class UpdateWorkerTest extends AppTest {

    private UpdateServer server;
    private SSLSocketFactory jvmDefault;
    private ShadowNotificationManager notifications;

    @Before
    public void serve() throws Exception {
        server = new UpdateServer();
        // The old factory is saved so stop() can restore it; otherwise later tests would keep
        // trusting only this server.
        jvmDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trust());
        notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
    }

    @After
    public void stop() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(jvmDefault);
        server.close();
    }

    /** One period of the scheduled check, its network up; returns its run attempt count (a retry counts). */
    private int runCheck() throws Exception {
        WorkManager wm = WorkManager.getInstance(ctx);
        WorkInfo work = wm.getWorkInfosForUniqueWork("moneka-update-check").get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        driver.setPeriodDelayMet(work.getId());
        driver.setAllConstraintsMet(work.getId());
        return wm.getWorkInfoById(work.getId()).get().getRunAttemptCount();
    }

    private String text(String key) {
        return String.valueOf(notifications.getNotification(4242).extras.getCharSequence(key));
    }

    @Test
    @Config(qualifiers = "fr")
    public void notifiesOncePerNewerVersionInTheDeviceLanguage() throws Exception {
        server.serve("{\"code\":43,\"version\":\"2.3\"}");
        assertEquals(0, runCheck());
        // Each check asks for /version.json with a t query parameter.
        assertTrue(server.takeRequest().getPath().startsWith("/version.json?t="));
        assertEquals("Moneka 2.3", text(Notification.EXTRA_TITLE));
        assertEquals("Nouvelle version disponible.", text(Notification.EXTRA_TEXT));

        // Cancelling clears the notification; a second check of the same code 43 fetches again,
        // with requests at 2, but posts nothing.
        ctx.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(0, runCheck());
        assertEquals(2, server.requestCount());
        assertEquals(0, notifications.size());

        // Code 44 is newer than the 43 already notified, so a notification is posted again, now in
        // English.
        RuntimeEnvironment.setQualifiers("en");
        server.serve("{\"code\":44,\"version\":\"2.4\"}");
        runCheck();
        assertEquals("Moneka 2.4", text(Notification.EXTRA_TITLE));
        assertEquals("New version available.", text(Notification.EXTRA_TEXT));
        assertTrue(text(Notification.EXTRA_BIG_TEXT).startsWith("A new version of Moneka is ready."));
    }

    @Test
    public void noNotificationForTheInstalledCodeWithNotificationsOffOrOnPlay() throws Exception {
        // Code 42 posts nothing; with notifications off, code 43 is fetched but posts nothing
        // either.
        server.serve("{\"code\":42,\"version\":\"2.2\"}");
        assertEquals(0, runCheck());
        notifications.setNotificationsEnabled(false);
        server.serve("{\"code\":43,\"version\":\"2.3\"}");
        assertEquals(0, runCheck());
        assertEquals(2, server.requestCount());
        assertEquals(0, notifications.size());

        // Installed from Play, the check succeeds without asking the server, so the request count
        // stays at 2.
        installFromPlay();
        notifications.setNotificationsEnabled(true);
        assertEquals(0, runCheck());
        assertEquals(2, server.requestCount());
        assertEquals(0, notifications.size());
    }

    @Test
    public void retriesWhenTheServerFailsOrIsAway() throws Exception {
        // A 500 answer counts as a retry (attempts 1); with the server closed the next run retries
        // again (attempts 2).
        server.fail(500);
        assertEquals(1, runCheck());
        server.close();
        assertEquals(2, runCheck());
        assertEquals(0, notifications.size());
    }
}
