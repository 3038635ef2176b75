/*
 * Checks the launched MainActivity: the Apk plugin is registered on the bridge, the WebView's
 * loaded page is served by the bridge's local server with the app's title, and the unique periodic
 * update check is scheduled. It relies on the launch in AppTest.launch.
 */
package mg.moneka.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

/** The README's start command: the host launches MainActivity. */
public class StartTest extends AppTest {

    @Test
    public void startsBridgeWithApkPluginLoadsPageAndSchedulesUpdateCheck() throws Exception {
        assertNotNull(app.get().getBridge().getPlugin("Apk"));
        // Without a Play install source, store reports play false.
        assertEquals(false, ok("store", "{}").getBoolean("play"));

        String url = shadowOf(webView()).getLastLoadedUrl();
        // Asks the bridge's local server directly for the loaded URL plus "/", as a main-frame GET
        // with no headers, to read the page it serves.
        WebResourceResponse page = app.get().getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url + "/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        assertEquals("https://localhost", url);
        // The \A delimiter makes the Scanner return the whole stream as one token.
        assertTrue(new Scanner(page.getData()).useDelimiter("\\A").next().contains("<title>Moneka</title>"));

        List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("moneka-update-check").get();
        assertEquals(1, work.size());
        // Twelve hours: 12 × 3600 × 1000 = 43,200,000 ms, run only with a connected network.
        assertEquals(12 * 3600 * 1000L, work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
    }
}
