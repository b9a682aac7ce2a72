package cordova.plugin.SegmentNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import segment.SegmentApi;

/** The plug-in as a Cordova app starts it, with segment_url pointing at the Segment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SegmentNativeTest {
    private static final String KEY = "test-write-key";
    private static SegmentApi api;

    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    private final AtomicInteger callbackIds = new AtomicInteger();
    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;

    @BeforeClass
    public static void startApi() throws Exception {
        api = new SegmentApi(0, KEY);
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    private void start(boolean withPreferences) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaPreferences preferences = new CordovaPreferences();
        if (withPreferences) {
            preferences.set("segment_url", "http://127.0.0.1:" + api.port());
            preferences.set("segment_key", KEY);
        }
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
            }
        };
        webView.init(cordova, Collections.singletonList(
                new PluginEntry("SegmentNative", "cordova.plugin.SegmentNative.SegmentNative", false)), preferences);
        pluginManager = webView.getPluginManager();
    }

    private String send(String action, String rawArgs) {
        String callbackId = "SegmentNative" + callbackIds.incrementAndGet();
        pluginManager.exec("SegmentNative", action, callbackId, rawArgs);
        return callbackId;
    }

    /** Runs the main looper, whose clock the test drives, until the answer is there. */
    private PluginResult await(String callbackId) throws InterruptedException {
        for (int i = 0; i < 600 && !results.containsKey(callbackId); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull("no answer to " + callbackId, results.get(callbackId));
        return results.get(callbackId);
    }

    private PluginResult exec(String action, String argument) throws InterruptedException {
        return await(send(action, new JSONArray().put(argument).toString()));
    }

    private static void assertOk(String argument, PluginResult result) {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals(new JSONArray().put(argument).toString(), result.getMessage());
    }

    @Test
    public void trackAnswersItsArgument() throws Exception {
        start(true);
        String argument = "{\"_sMessage\":\"Order Completed\",\"data\":{\"total\":12}}";
        assertOk(argument, exec("track", argument));
    }

    @Test
    public void trackWithoutPreferencesAnswersError() throws Exception {
        start(false);
        PluginResult result = exec("track", "{\"_sMessage\":\"Order Completed\"}");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertTrue(result.getMessage(), result.getStrMessage().startsWith("track 1 -> "));
    }
}
