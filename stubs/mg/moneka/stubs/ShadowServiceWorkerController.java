package mg.moneka.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: the device's WebView provides a ServiceWorkerController, Robolectric has none. This
 * one keeps the client that Capacitor's bridge sets, so the bridge starts with its default config.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

        @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return INSTANCE;
    }
}
