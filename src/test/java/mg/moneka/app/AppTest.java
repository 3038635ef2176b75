package mg.moneka.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import mg.moneka.stubs.ShadowAppUpdateManagerFactory;
import mg.moneka.stubs.ShadowServiceWorkerController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The helper that all tests share: launches the app in Robolectric as the device would (the host's
 * part: a WebView package, WorkManager's test driver, the startup provider), then plays the web
 * app's side of the bridge: posts calls as its JS does and reads what comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.Scripts.class, ShadowServiceWorkerController.class, ShadowAppUpdateManagerFactory.class})
public abstract class AppTest {

    /** Records every evaluated script: answers, events and lifecycle scripts interleave. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        static final List<String> all = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            all.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    protected final Context ctx = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> app;
    private int ids;

    @Before
    public void launch() throws Exception {
        Scripts.all.clear();
        // A device keeps one files folder per app; Robolectric gives each test a new one, so the
        // FileProvider paths cached by an earlier test are dropped.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        ShadowAppUpdateManagerFactory.reset();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Robolectric.setupContentProvider(InitializationProvider.class);
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void close() {
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /** The device's answer for an app installed from Google Play. */
    protected void installFromPlay() {
        shadowOf(ctx.getPackageManager()).setInstallSourceInfo(ctx.getPackageName(), "com.android.vending", "com.android.vending");
    }

    protected WebView webView() {
        return app.get().getBridge().getWebView();
    }

    /** Posts a call to the plugin "Apk" as the web app's JS does; returns its callbackId. */
    protected String post(String method, String options) {
        String id = "cb" + (++ids);
        MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Apk\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    /** What reached the web app for this callbackId (an answer, or each event): at least count, or all after 10 s. */
    protected List<JSONObject> answers(String id, int count) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (String s : Scripts.all) {
                if (!s.startsWith("window.Capacitor.fromNative(")) continue;
                JSONObject o = new JSONObject(s.substring(28, s.length() - 1));
                if (id.equals(o.getString("callbackId"))) found.add(o);
            }
        } while (found.size() < count && System.currentTimeMillis() < end);
        return found;
    }

    /** Calls a method and returns the data that it resolves with. */
    protected JSONObject ok(String method, String options) throws Exception {
        JSONObject r = answers(post(method, options), 1).get(0);
        assertTrue(r.toString(), r.getBoolean("success"));
        JSONObject data = r.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    /** Calls a method and returns the message that it rejects with. */
    protected String error(String method, String options) throws Exception {
        JSONObject r = answers(post(method, options), 1).get(0);
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }
}
