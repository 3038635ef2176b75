package mg.moneka.stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store app behind Play's in-app update client: AppUpdateManagerFactory hands
 * out the client library's own FakeAppUpdateManager, one instance, which reports no update until a
 * test's own call sets one. reset() drops it before each test.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {

    private static FakeAppUpdateManager fake;

    @Implementation
    protected static AppUpdateManager create(Context ctx) {
        return fake(ctx);
    }

    /** The one instance that the app gets, for a test to drive. */
    public static synchronized FakeAppUpdateManager fake(Context ctx) {
        if (fake == null) fake = new FakeAppUpdateManager(ctx);
        return fake;
    }

    public static synchronized void reset() {
        fake = null;
    }
}
