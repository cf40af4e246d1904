package cn.belsato.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * What a device gives the app and Robolectric lacks, shared by the launcher and the tests
 * (robolectric.properties registers the shadows): an installed WebView package, a
 * ServiceWorkerController, and a WebView whose finished load reports progress 100.
 */
public final class Host {
    private Host() {}

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names, as the launcher does. */
    static MainActivity launch() throws ClassNotFoundException {
        // Runs before the activity is built, because the activity creates its WebView during setup
        // and needs an installed WebView package by then.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when the manifest has no MAIN/LAUNCHER entry, and the next line then throws
        // a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest, so the tests follow the real launcher entry; the cast
        // below throws if that entry is not MainActivity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, as a real launch would.
        return (MainActivity) Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** The engine's WebView reports its progress; a finished load is at 100. */
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() {
            // Every load counts as finished, whatever the engine has loaded.
            return 100;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        /**
         * A single instance, so each getInstance call returns the same controller.
         */
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() {
            return INSTANCE;
        }
    }
}
