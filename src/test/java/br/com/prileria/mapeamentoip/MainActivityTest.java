/*
 * Runs MainActivity under Robolectric and drives the MockLocation plugin by posting the same JSON
 * messages the page sends to the androidBridge interface. The reply is then read back from the
 * last JavaScript the bridge evaluated. Each test gets a fresh activity from start(), along with
 * the shadowed location manager. The test sets permissions, providers and fixes on that manager
 * before calling iniciar or status. Removal of the listener is checked by driving the activity
 * lifecycle to destroy.
 */
package br.com.prileria.mapeamentoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls MockLocation through the bridge, as the page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider: a service worker controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Replaces the static getInstance so the activity gets a controller whose settings getter
         * returns null and whose client setter ignores its argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private Bridge bridge;
    private ShadowLocationManager locations;

    @Before
    public void start() {
        // Gives ShadowWebView a current WebView package to report before the activity is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() carries the activity through create, start and resume, so getBridge() can be
        // read on the next line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = controller.get().getBridge();
        locations = shadowOf(controller.get().getSystemService(LocationManager.class));
    }

    /**
     * Every call uses callbackId 1 and empty options, so only one reply is expected per call.
     */
    private JSONObject call(String method) throws Exception {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"MockLocation\",\"methodName\":\"" + method + "\",\"options\":{}}");
        // Waits up to five seconds for a task queued through bridge.execute to run, failing the
        // test if it never does.
        CountDownLatch latch = new CountDownLatch(1);
        bridge.execute(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // Drains the main looper so any reply posted there has been evaluated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        // The JSON is taken from between the first '(' and the last ')', so a script like
        // f({"success":true}) yields {"success":true}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private void assertStatus(boolean disponivel, boolean simulado, long ts) throws Exception {
        // Status data carries disponivel, simulado and ts, and all three are compared exactly.
        JSONObject data = call("status").getJSONObject("data");
        assertEquals(disponivel, data.getBoolean("disponivel"));
        assertEquals(simulado, data.getBoolean("simulado"));
        assertEquals(ts, data.getLong("ts"));
    }

    /**
     * Sets only the mock flag and the time, which status reports as simulado and ts.
     */
    private static Location fix(boolean mock, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setMock(mock);
        location.setTime(time);
        return location;
    }

    /** Coarse permission alone is enough to listen. */
    private void listenOnGps() throws Exception {
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A mock fix at time 1000 left as last known lets iniciar report a reading at once.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(true, 1000L));
        assertTrue(call("iniciar").getBoolean("success"));
    }

    @Test
    public void startsWithThePluginAndNoReading() throws Exception {
        // With no permission and no fix, status reports nothing available, not simulated, and ts
        // 0.
        assertStatus(false, false, 0L);
    }

    @Test
    public void iniciarWithoutPermissionIsRejected() throws Exception {
        JSONObject reply = call("iniciar");
        assertFalse(reply.getBoolean("success"));
        assertEquals("sem_permissao_localizacao", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void iniciarReportsTheLastFixThenEachNewOne() throws Exception {
        listenOnGps();
        assertStatus(true, true, 1000L);

        // A real fix at 2000 replaces the mock one, and the looper is idled so the listener
        // callback runs before status is read.
        locations.simulateLocation(fix(false, 2000L));
        shadowOf(Looper.getMainLooper()).idle();
        assertStatus(true, false, 2000L);

        // Listening already: a provider enabled since then gets no listener.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(call("iniciar").getBoolean("success"));
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void closingTheAppRemovesLocationUpdates() throws Exception {
        listenOnGps();
        assertEquals(1, locations.getLocationUpdateListeners().size());
        // The count falls from one to zero only if something unregisters the listener during
        // pause, stop or destroy.
        controller.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
