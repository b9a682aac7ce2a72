/*
 * Connects JavaScript calls from a Cordova web view to a Segment analytics helper and to Android
 * permission checks. execute sends each action name to its handler. track, page and identify parse
 * a JSON string from the first argument and turn its "data" object into Java maps and lists. They
 * then call the SegmentUtils instance that pluginInitialize builds from the "segment_url" and
 * "segment_key" preferences. Camera and gallery calls run on Cordova's thread pool; when a
 * permission is missing, the callback is queued and later taken back in onRequestPermissionResult
 * by request code.
 */
package cordova.plugin.SegmentNative;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.segment.analytics.AnalyticsContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentNative extends CordovaPlugin {
    private static final int MY_CAMERA_REQUEST_CODE = 101;
    private static final int MY_GALLERY_REQUEST_CODE = 102;
    /**
     * Delay in milliseconds before performCameraAction or performGalleryAction sends its success
     * reply.
     */
    private static final long DELAY_MILLIS=300;
    /**
     * Both preferences must exist and be non-empty before any SegmentUtils is created.
     */
    private static final String CUSTOM_API_ENDPOINT_PREFERENCE = "segment_url";
    private static final String CUSTOM_SEGMENT_KEY_PREFERENCE="segment_key";
    // Camera and gallery calls that wait for a permission result, oldest first.
    private final Queue<CallbackContext> cameraContexts = new ConcurrentLinkedQueue<>();
    /**
     * Paired with MY_GALLERY_REQUEST_CODE the way cameraContexts is paired with
     * MY_CAMERA_REQUEST_CODE: gallery adds one entry per request and the result handler removes
     * one with poll.
     */
    private final Queue<CallbackContext> galleryContexts = new ConcurrentLinkedQueue<>();
    /**
     * Assigned only in configureSegmentFromCordovaPreferences and left null if either preference
     * is missing or empty; ready, track, page, identify, reset and anonymousId all call it.
     */
    SegmentUtils segmentUtils;

  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {

      LOG.d("SegmentNative", "execute : " + action);

      switch (action) {
          case "ready":
              this.ready(args, callbackContext);
              return true;
          case "track":
              this.track(args, callbackContext);
              return true;
          case "page":
              this.page(args, callbackContext);
              return true;
          case "identify":
              this.identify(args, callbackContext);
              return true;          
          case "coolMethod":
              this.coolMethod(args, callbackContext);
              return true;
              case "gallery":
                  // Gallery and camera checks run off the calling thread; their replies reach
                  // JavaScript later, from a Handler or the thread pool.
                  cordova.getThreadPool().execute(new Runnable() {
                      public void run() {
                          SegmentNative.this.gallery(args,callbackContext);
                      }
                  });
                  return true;
            case "camera" : 
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        SegmentNative.this.camera(args, callbackContext);
                    }
                });     
             return true;    
             case "anonymousId":
                 this.anonymousId(callbackContext);
                 return true;
              case "reset":
                  this.reset(callbackContext);
                  return true;
      }
      return false;
  }

  private void configureSegmentFromCordovaPreferences(final CordovaPreferences preferences) {
    LOG.d("SegmentNative", "configureSegmentFromCordovaPreferences");
    // Both keys must exist; getString's "" default then guards against an empty value.
    if (preferences.contains(CUSTOM_API_ENDPOINT_PREFERENCE) && preferences.contains(CUSTOM_SEGMENT_KEY_PREFERENCE)) {
        final String segmentUrl =preferences.getString(CUSTOM_API_ENDPOINT_PREFERENCE, "");
        final String segmentKey =preferences.getString(CUSTOM_SEGMENT_KEY_PREFERENCE, "");

        // For example, segment_url set with segment_key "" leaves segmentUtils unassigned.
        if (!segmentUrl.equals("") && !segmentKey.equals("")) {
            LOG.d("SegmentNative", "configureSegmentFromCordovaPreferences :: " + segmentUrl);
            // Uses the application context, so the helper is tied to the app rather than to the
            // current activity.
            segmentUtils = SegmentUtils.getSegmentUtils(cordova.getActivity().getApplicationContext(), segmentUrl, segmentKey);
        }
      
    }
    
  }

    @Override
    protected void pluginInitialize() {
        LOG.d("SegmentNative", "pluginInitialize ");
        configureSegmentFromCordovaPreferences(preferences);
    }

  /**
   * Opens the device's email app at its main screen in a new task; args and callbackContext are
   * not read.
   */
  private void coolMethod(JSONArray args, CallbackContext callbackContext) {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_APP_EMAIL);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      cordova.getActivity().startActivity(intent);
  }

    private void camera(JSONArray args, CallbackContext callbackContext) {

        // If CAMERA is already granted, the reply is sent at once with no system prompt; otherwise
        // the callback waits in the queue.
        if (cordova.hasPermission(permission.CAMERA)) {
            LOG.d("SegmentNative", "Camera permission already granted.");
            performCameraAction(callbackContext);
        } else {
            LOG.d("SegmentNative", "Request for Camera permission.");
            // Queued before the request is made so the result handler can find it by polling.
            cameraContexts.add(callbackContext);
            cordova.requestPermission(this, MY_CAMERA_REQUEST_CODE, permission.CAMERA);
        }
    }

    private void gallery(JSONArray args, CallbackContext callbackContext) {
        // Gallery access is gated on WRITE_EXTERNAL_STORAGE, following the same flow as camera.
        if (cordova.hasPermission(permission.WRITE_EXTERNAL_STORAGE)) {
            LOG.d("SegmentNative", "Gallery external storage permission already granted.");
            performGalleryAction(callbackContext);
        } else {
            LOG.d("SegmentNative", "Request for Gallery external storage permission.");
            galleryContexts.add(callbackContext);
            cordova.requestPermission(this, MY_GALLERY_REQUEST_CODE, permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void performCameraAction(final CallbackContext callbackContext){
        LOG.d("SegmentNative", "Open camera");
        // The reply is sent 300 ms later on the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // callbackContext is null when the result handler polled an empty queue.
                if (callbackContext != null) {
                    callbackContext.success("CAMERA PERMISSION GRANTED");
                }
            }
        }, DELAY_MILLIS);
       
    }
    private void performGalleryAction(final CallbackContext callbackContext){
        LOG.d("SegmentNative", "Open Gallery");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callbackContext != null) {
                    callbackContext.success("GALLERY PERMISSION GRANTED");
                }
            }
        }, DELAY_MILLIS);
       
    }

    /**
     * Handles the result of the camera or gallery permission request.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Runs the base CordovaPlugin handling before the plugin's own dispatch on requestCode.
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        LOG.d("SegmentNative", "PERMISSION_REQUEST_CODE : " + requestCode);
        switch (requestCode) {

            case MY_CAMERA_REQUEST_CODE:
                 // poll returns the oldest waiting camera call, or null if none is queued. For
                 // example, two camera calls made before any answer queue two contexts, and each
                 // result releases one of them in order.
                 final CallbackContext cameraContext = cameraContexts.poll();
                 // Only the first grant result is checked, because a single permission was
                 // requested; an empty array, as when the request is cancelled, counts as denied.
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     LOG.d("SegmentNative", "CAMERA PERMISSION GRANTED");
                     performCameraAction(cameraContext);
                 } else {
                     LOG.d("SegmentNative", "PERMISSION Denied");
                     // The denial reply is sent from the thread pool rather than the thread that
                     // delivered the result.
                     cordova.getThreadPool().execute(new Runnable() {
                         public void run() {
                             if (cameraContext != null) {
                                 cameraContext.error("CAMERA PERMISSION DENIED");
                             }
                         }
                     });
                 }
                break;
                
            case MY_GALLERY_REQUEST_CODE:
                 // Same flow as the camera case, using the gallery queue and reply strings.
                 final CallbackContext galleryContext = galleryContexts.poll();
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     LOG.d("SegmentNative", "GALLERY PERMISSION GRANTED");
                     performGalleryAction(galleryContext);
                 }else {
                     LOG.d("SegmentNative", "GALLERY EXTERNAL STORAGEPERMISSION Denied");
                     cordova.getThreadPool().execute(new Runnable() {
                         public void run() {
                             if (galleryContext != null) {
                                 galleryContext.error("GALLERY PERMISSION DENIED");
                             }
                         }
                     });
                 }
                 break;
        }
    }
  /**
   * Expects args[0] to be a JSON string such as {"_sMessage":"Signed
   * Up","data":{"plan":"pro"},"utm":{"campaign":{"name":"spring"}}}; _sMessage becomes the event
   * name.
   */
  private void track(final JSONArray message, final CallbackContext callbackContext) {
    if (message != null && message.length() > 0) {
      try {
          HashMap<String, Object> map = new HashMap<>();
          JSONObject jsonMsg = new JSONObject(message.getString(0));
          String event = jsonMsg.getString("_sMessage");
          // optJSONObject gives null when "data" is not an object, so toMap throws and the catch
          // below sends the error.
          if(jsonMsg.has("data")){ map=toMap(jsonMsg.optJSONObject("data"));}
          // isNull is true when "utm" is missing or JSON null; a "utm" object without "campaign"
          // falls through to a plain track.
          if(!jsonMsg.isNull( "utm")){
              if(jsonMsg.optJSONObject("utm").has("campaign")){
                  segmentUtils.utmTrack(event, map, getCampaign(jsonMsg.optJSONObject("utm").getJSONObject("campaign")));
              }else {
                  segmentUtils.track(event, map);
              }
          }else {
              segmentUtils.track(event, map);
          }
          // Echoes the original argument array back to JavaScript as the success value.
          callbackContext.success(message);
      } catch (Exception e) {
            // Every failure, including malformed JSON or a missing _sMessage, is reported with the
            // exception message after the "track 1" prefix.
            callbackContext.error("track 1 -> " + e.getMessage());
        }
    } else {
          callbackContext.error("track 2 -> Expected one non-empty string argument.");
    }
  }
    /**
     * Copies each top-level campaign key and value unchanged; nested objects stay JSONObject
     * values rather than being converted as toMap does.
     */
    private AnalyticsContext.Campaign getCampaign(JSONObject json) throws JSONException {
        AnalyticsContext.Campaign  campaign =new AnalyticsContext.Campaign();
        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext())
        {
            String key = keysItr.next();
            campaign.put(key,json.get(key));

        }
        return campaign;

    }
    /**
     * Same message format and branching as track, but records a page view named by _sMessage.
     */
    private void page(final JSONArray message, final CallbackContext callbackContext) {
    if (message != null && message.length() > 0) {
      try {
          HashMap<String, Object> map = new HashMap<>();
          JSONObject jsonMsg = new JSONObject(message.getString(0));
          String event = jsonMsg.getString("_sMessage");
          if(jsonMsg.has("data")){ map=toMap(jsonMsg.optJSONObject("data"));}
          if(!jsonMsg.isNull( "utm")){
              if(jsonMsg.optJSONObject("utm").has("campaign")){
                  segmentUtils.utmPage(event, map, getCampaign(jsonMsg.optJSONObject("utm").getJSONObject("campaign")));
              }else {
                  segmentUtils.page(event, map);
              }
          }else {
              segmentUtils.page(event, map);
          }
          callbackContext.success(message);
      } catch (Exception e) {
            callbackContext.error("page 1 -> " + e.getMessage());
        }
    } else {
          callbackContext.error("page 2 -> Expected one non-empty string argument.");
    }
  }
    /**
     * Calls SegmentUtils.reset and then confirms with a fixed string; no arguments are read.
     */
    private void reset( final CallbackContext callbackContext) {
        segmentUtils.reset();
        callbackContext.success("Reset done");
    }

    /**
     * Replies with whatever string SegmentUtils reports as the anonymous ID.
     */
    private void anonymousId( final CallbackContext callbackContext) {
        callbackContext.success(segmentUtils.anonymousId());
    }

    /**
     * Here _sMessage is the user ID; unlike track and page, errors give a fixed message with no
     * exception detail.
     */
    private void identify(final JSONArray message, final CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
        try {
            HashMap<String, Object> map = new HashMap<>();
            JSONObject jsonMsg = new JSONObject(message.getString(0));
            String userId = jsonMsg.getString("_sMessage");
              if(jsonMsg.has("data")){ map=toMap(jsonMsg.optJSONObject("data"));}
            if(!jsonMsg.isNull( "utm")){
                if(jsonMsg.optJSONObject("utm").has("campaign")){
                    segmentUtils.utmIdentify(userId, map, getCampaign(jsonMsg.optJSONObject("utm").getJSONObject("campaign")));
                }else {
                    segmentUtils.identify(userId, map);
                }
            }
            else {
                segmentUtils.identify(userId, map);
            }
            callbackContext.success(message);
        } catch (Exception e) {
            callbackContext.error("Expected one non-empty string argument.");
        }
    } else {
        callbackContext.error("Expected one non-empty string argument.");
    }
}
  /**
   * The success reply waits until SegmentUtils calls onResult for the integration named in
   * _sMessage; the result value itself is ignored.
   */
  private void ready(final JSONArray message, final CallbackContext callbackContext) {
    if (message != null && message.length() > 0) {
      try {
            JSONObject jsonMsg = new JSONObject(message.getString(0));
             String integration = jsonMsg.getString("_sMessage");
             segmentUtils.ready(integration, new SegmentUtils.PromiseListener() {
                 @Override
                 public void onResult(Object result) {
                     callbackContext.success(message);
                 }
             });

      } catch (Exception e) {
        callbackContext.error("Expected one non-empty string argument.");
      }
    } else {
      callbackContext.error("Expected one non-empty string argument.");
    }
  }

    /**
     * Converts recursively, so {"a":[1,{"b":2}]} becomes a map with key a holding the list [1,
     * map{b=2}]; JSONObject.NULL and other leaf values are stored as they are.
     */
    public static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Mirrors toMap for arrays, keeping element order and converting nested arrays and objects at
     * any depth.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

}
