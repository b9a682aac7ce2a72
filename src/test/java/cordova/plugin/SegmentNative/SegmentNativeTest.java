/*
 * Drives the SegmentNative plug-in through Cordova's PluginManager under Robolectric, catching the
 * answers Cordova would send to JavaScript in a map keyed by callback id. Each test calls start
 * first, which builds an activity and a web view and registers the plug-in, optionally with
 * segment_url and segment_key aimed at the SegmentApi server that the whole class shares. send
 * issues an action under a fresh callback id. await and received then poll through waitFor, which
 * advances the main looper so that queued work runs. The Segment tests check the messages the
 * server recorded, and the permission tests answer Android's requests by hand.
 */
package cordova.plugin.SegmentNative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import segment.SegmentApi;

/** The plug-in as a Cordova app starts it, with segment_url pointing at the Segment stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SegmentNativeTest {
    /**
     * The same key is given to the plug-in and to SegmentApi, which serves settings and accepts
     * batches only for this key, so the two must match.
     */
    private static final String KEY = "test-write-key";
    private static SegmentApi api;

    /**
     * Filled by sendPluginResult, which may run off the test thread, and polled by waitFor; a
     * second answer under the same id replaces the first.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    /**
     * Gives every send a distinct callback id within one test, starting at SegmentNative1.
     */
    private final AtomicInteger callbackIds = new AtomicInteger();
    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;

    @BeforeClass
    public static void startApi() throws Exception {
        // Port 0 lets the system choose a free port, which start reads back through api.port().
        api = new SegmentApi(0, KEY);
    }

    @AfterClass
    public static void stopApi() {
        api.stop();
    }

    private void start(boolean withPreferences) {
        // Granted on the application before the plug-in is set up, because the Segment client
        // sends over the network.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // get() returns the activity without driving it through its lifecycle.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        cordova = new CordovaInterfaceImpl(activity);
        CordovaPreferences preferences = new CordovaPreferences();
        // Tests that start without these preferences give the plug-in no URL or key;
        // trackWithoutPreferencesAnswersError depends on that.
        if (withPreferences) {
            preferences.set("segment_url", "http://127.0.0.1:" + api.port());
            preferences.set("segment_key", KEY);
        }
        // Overriding sendPluginResult keeps each answer here instead of passing it to a JavaScript
        // bridge.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
            }
        };
        // With the onload flag false, SegmentNative is created on its first exec rather than
        // during init.
        webView.init(cordova, Collections.singletonList(
                new PluginEntry("SegmentNative", "cordova.plugin.SegmentNative.SegmentNative", false)), preferences);
        pluginManager = webView.getPluginManager();
    }

    private String send(String action, String rawArgs) {
        String callbackId = "SegmentNative" + callbackIds.incrementAndGet();
        // rawArgs is the JSON array text that Cordova would get from JavaScript; "[]" means no
        // arguments.
        pluginManager.exec("SegmentNative", action, callbackId, rawArgs);
        return callbackId;
    }

    /** Runs the main looper, whose clock the test drives, for up to a minute until found gives a value. */
    private <T> T waitFor(String what, Callable<T> found) throws Exception {
        // 3000 rounds of 100 ms give 300 s of looper time, while the 20 ms real sleeps, about 60 s
        // in all, let the server thread and the library's threads make progress.
        for (int i = 0; i < 3000; i++) {
            // found is checked before the first idle, so an answer that is already there returns
            // without advancing the clock.
            T value = found.call();
            if (value != null) {
                return value;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        throw new AssertionError("no " + what);
    }

    private PluginResult await(String callbackId) throws Exception {
        return waitFor("answer to " + callbackId, () -> results.get(callbackId));
    }

    private PluginResult exec(String action, String argument) throws Exception {
        // The argument goes in as one JSON string element, so its quotes are escaped: {"a":1}
        // becomes ["{\"a\":1}"].
        return await(send(action, new JSONArray().put(argument).toString()));
    }

    private static void assertOk(String argument, PluginResult result) {
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // An OK answer must echo the argument: its message is the JSON text of the same
        // one-element array that exec sent.
        assertEquals(new JSONArray().put(argument).toString(), result.getMessage());
    }

    private static void assertAnswer(PluginResult.Status status, String message, PluginResult result) {
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private static String argument(String name, String data) {
        // _sMessage becomes the event, screen name or user id; data becomes the properties or
        // traits; utm.campaign arrives as name spring and source mail.
        return "{\"_sMessage\":\"" + name + "\",\"data\":" + data
                + ",\"utm\":{\"campaign\":{\"name\":\"spring\",\"source\":\"mail\"}}}";
    }

    /** The library sends in batches, every 20 messages or 30 seconds: waits for the message. */
    private JSONObject received(String type, String key, String value) throws Exception {
        // All recorded messages are scanned on each poll, so a message that arrived earlier is
        // found at once; a missing key gives empty text from optString and never matches.
        return waitFor(type + " " + value + " at Segment", () -> {
            for (JSONObject message : api.messages) {
                if (message.getString("type").equals(type) && value.equals(message.optString(key))) {
                    return message;
                }
            }
            return null;
        });
    }

    @Test
    public void readyAnswersOnceSegmentIoIsReady() throws Exception {
        start(true);
        String argument = "{\"_sMessage\":\"Segment.io\"}";
        // Segment.io is the integration that the server's settings name, so the library reports it
        // ready and the plug-in echoes the argument.
        assertOk(argument, exec("ready", argument));
    }

    @Test
    public void trackPageAndIdentifyReachSegmentWithCampaign() throws Exception {
        start(true);
        for (String action : new String[] {"track", "page", "identify"}) {
            // The names track-1, page-1 and identify-1 tell the three messages apart at the
            // server.
            String argument = argument(action + "-1", "{\"total\":12}");
            assertOk(argument, exec(action, argument));
        }
        // Read after identify, and expected to equal the anonymousId on all three messages, so
        // identify must leave it unchanged.
        String anonymousId = await(send("anonymousId", "[]")).getStrMessage();
        JSONObject track = received("track", "event", "track-1");
        JSONObject screen = received("screen", "name", "page-1");
        JSONObject identify = received("identify", "userId", "identify-1");
        assertEquals(12, track.getJSONObject("properties").getInt("total"));
        assertEquals(12, screen.getJSONObject("properties").getInt("total"));
        // The same total of 12 from data arrives as properties for track and screen but as traits
        // for identify.
        assertEquals(12, identify.getJSONObject("traits").getInt("total"));
        for (JSONObject message : new JSONObject[] {track, screen, identify}) {
            JSONObject campaign = message.getJSONObject("context").getJSONObject("campaign");
            assertEquals("spring", campaign.getString("name"));
            assertEquals("mail", campaign.getString("source"));
            assertEquals(anonymousId, message.getString("anonymousId"));
        }
    }

    @Test
    public void resetForgetsTheUser() throws Exception {
        start(true);
        // Gives the user id user-2, so reset has a user to forget.
        exec("identify", argument("user-2", "{}"));
        String anonymousId = await(send("anonymousId", "[]")).getStrMessage();
        assertAnswer(PluginResult.Status.OK, "Reset done", await(send("reset", "[]")));
        // A bare argument without data or utm, so this track carries neither.
        exec("track", "{\"_sMessage\":\"after-reset\"}");
        JSONObject track = received("track", "event", "after-reset");
        // A new anonymousId together with a null userId shows that reset cleared both.
        assertTrue(anonymousId + " kept", !anonymousId.equals(track.getString("anonymousId")));
        assertTrue(track.toString(), track.isNull("userId"));
    }

    @Test
    public void malformedArgumentsAnswerErrors() throws Exception {
        start(true);
        String expected = "Expected one non-empty string argument.";
        for (String action : new String[] {"track", "page", "identify", "ready"}) {
            // Only track and page prefix their errors with the action and a number; the test
            // expects 2 for an empty argument list and 1 for a bad argument, while identify and
            // ready answer the bare text.
            boolean numbered = action.equals("track") || action.equals("page");
            assertAnswer(PluginResult.Status.ERROR, numbered ? action + " 2 -> " + expected : expected,
                    await(send(action, "[]")));
            // "not json" fails to parse, and {"data":{}} lacks _sMessage; for track and page only
            // the prefix of the error is fixed.
            for (String argument : new String[] {"not json", "{\"data\":{}}"}) {
                PluginResult result = exec(action, argument);
                assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
                assertTrue(result.getStrMessage(), numbered
                        ? result.getStrMessage().startsWith(action + " 1 -> ") : expected.equals(result.getStrMessage()));
            }
        }
    }

    /** Without the permission Cordova asks the activity; Android's answer is given back as Cordova gets it. */
    private PluginResult askAndAnswer(String action, String permission, int grant, ShadowActivity.PermissionsRequest[] last)
            throws Exception {
        String callbackId = send(action, "[]");
        // last carries the request already seen, so the wait ends only on a newer request; the
        // one-element array lets it persist from one call to the next.
        ShadowActivity.PermissionsRequest previous = last[0];
        ShadowActivity.PermissionsRequest request = waitFor("request of " + permission, () -> {
            ShadowActivity.PermissionsRequest newest = shadowOf(activity).getLastRequestedPermission();
            return newest == previous ? null : newest;
        });
        last[0] = request;
        assertEquals(permission, request.requestedPermissions[0]);
        send("track", "[]"); // another call while this one waits
        // Answers with the request code Cordova used, so Cordova routes the grant or denial back
        // to the call that is waiting.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {grant});
        // The permission answer must still reach the original callback even though a track call
        // came in between.
        return await(callbackId);
    }

    private void assertPermissionAction(String action, String permission, String word) throws Exception {
        start(false);
        ShadowActivity.PermissionsRequest[] last = {null};
        assertAnswer(PluginResult.Status.OK, word + " PERMISSION GRANTED",
                askAndAnswer(action, permission, PackageManager.PERMISSION_GRANTED, last));
        assertAnswer(PluginResult.Status.ERROR, word + " PERMISSION DENIED",
                askAndAnswer(action, permission, PackageManager.PERMISSION_DENIED, last));
        // Once the permission is held, the action must answer without asking; the assertSame
        // checks that no new request appeared.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        String callbackId = send(action, "[]");
        send("track", "[]");
        assertAnswer(PluginResult.Status.OK, word + " PERMISSION GRANTED", await(callbackId));
        assertSame(last[0], shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void cameraAnswersThePermission() throws Exception {
        assertPermissionAction("camera", Manifest.permission.CAMERA, "CAMERA");
    }

    @Test
    public void galleryAnswersThePermission() throws Exception {
        // Gallery is tied to WRITE_EXTERNAL_STORAGE and answers with the word GALLERY.
        assertPermissionAction("gallery", Manifest.permission.WRITE_EXTERNAL_STORAGE, "GALLERY");
    }

    @Test
    public void coolMethodStartsTheEmailChooser() {
        start(false);
        send("coolMethod", "[]");
        // getNextStartedActivity returns the intent that the plug-in passed to startActivity, so
        // no result is awaited here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        start(false);
        // An action the plug-in does not know is answered with INVALID_ACTION, not ERROR.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), await(send("fly", "[]")).getStatus());
    }

    @Test
    public void trackWithoutPreferencesAnswersError() throws Exception {
        start(false);
        PluginResult result = exec("track", "{\"_sMessage\":\"Order Completed\"}");
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Without a URL or key the track must fail, and only the numbered prefix of the error is
        // checked.
        assertTrue(result.getMessage(), result.getStrMessage().startsWith("track 1 -> "));
    }
}
