/*
 * Drives Play in-app updates through the bridge against the single FakeAppUpdateManager that
 * ShadowAppUpdateManagerFactory hands the app. Tests set an update, an install error or
 * install-flow steps on that fake, then read playUpdateInfo, playUpdateStart and the playUpdate
 * events. Whether the app counts as installed from Play is set through installFromPlay.
 */
package mg.moneka.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.InstallErrorCode;

import java.util.List;

import mg.moneka.stubs.ShadowAppUpdateManagerFactory;

import org.json.JSONObject;
import org.junit.Test;

/** Play in-app updates through the bridge, against the Play Store stand-in. */
public class PlayUpdateTest extends AppTest {

    /**
     * Marks the app as installed from Play and returns the same fake instance the app receives, so
     * settings made here reach the plugin.
     */
    private FakeAppUpdateManager play() {
        installFromPlay();
        return ShadowAppUpdateManagerFactory.fake(ctx);
    }

    @Test
    public void outsidePlayThereIsNoUpdateAndPlayIsNotAsked() throws Exception {
        // An update is set on the fake, yet without the Play install source info reports none and
        // start rejects with "not play".
        ShadowAppUpdateManagerFactory.fake(ctx).setUpdateAvailable(43);
        JSONObject info = ok("playUpdateInfo", "{}");
        assertFalse(info.getBoolean("available"));
        assertEquals("none", info.getString("state"));
        assertEquals("not play", error("playUpdateStart", "{}"));
    }

    @Test
    public void onPlayWithoutUpdateNothingStarts() throws Exception {
        play();
        assertFalse(ok("playUpdateInfo", "{}").getBoolean("available"));
        assertEquals("none", ok("playUpdateStart", "{}").getString("result"));
    }

    @Test
    public void flexibleUpdateIsStartedFollowedAndCompleted() throws Exception {
        FakeAppUpdateManager fake = play();
        fake.setUpdateAvailable(43);
        JSONObject info = ok("playUpdateInfo", "{}");
        assertTrue(info.getBoolean("available"));
        assertEquals(43, info.getInt("code"));

        // The listener is added before start so the progress events reach its callbackId.
        String listener = post("addListener", "{\"eventName\":\"playUpdate\"}");
        assertEquals("accepted", ok("playUpdateStart", "{}").getString("result"));
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.setTotalBytesToDownload(12_000_000);
        fake.setBytesDownloaded(3_000_000);
        fake.downloadCompletes();
        List<JSONObject> events = answers(listener, 5);
        assertEquals("downloading", events.get(0).getJSONObject("data").getString("state"));
        // The fourth event's pct is 3,000,000 of 12,000,000 bytes, which is 25.
        assertEquals(25, events.get(3).getJSONObject("data").getInt("pct"));
        assertEquals("downloaded", events.get(4).getJSONObject("data").getString("state"));
        assertEquals("downloaded", ok("playUpdateInfo", "{}").getString("state"));
        assertEquals("downloaded", ok("playUpdateStart", "{}").getString("result"));
        ok("playUpdateComplete", "{}");

        // answers with count 0 makes one pass; the count stays at seen, so after handleOnDestroy
        // installCompletes sends no further playUpdate events.
        int seen = answers(listener, 0).size();
        ((ApkPlugin) app.get().getBridge().getPlugin("Apk").getInstance()).handleOnDestroy();
        fake.installCompletes();
        assertEquals(seen, answers(listener, 0).size());
    }

    @Test
    public void whenPlayFailsThereIsNoUpdate() throws Exception {
        // With the API unavailable, info reports none and start rejects with "play unavailable".
        play().setInstallErrorCode(InstallErrorCode.ERROR_API_NOT_AVAILABLE);
        assertEquals("none", ok("playUpdateInfo", "{}").getString("state"));
        assertEquals("play unavailable", error("playUpdateStart", "{}"));
    }
}
