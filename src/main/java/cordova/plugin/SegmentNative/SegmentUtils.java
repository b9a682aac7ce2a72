/*
 * Wraps one Segment Analytics client for the whole process, turning plain maps and campaign
 * objects into the library's Properties, Traits and Options before each call. getSegmentUtils must
 * run before any other method, since it alone builds the client. A custom connection factory sends
 * both the library's settings fetch and its batch uploads to segmentUrl. The plain and utm
 * variants of track, page and identify differ only in whether a campaign context is attached.
 * ready passes the library's integration-ready callback on to a PromiseListener.
 */
package cordova.plugin.SegmentNative;

import android.content.Context;

import com.segment.analytics.Analytics;
import com.segment.analytics.AnalyticsContext;
import com.segment.analytics.ConnectionFactory;
import com.segment.analytics.Options;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * The plug-in's one Segment client: every call of SegmentNative goes through here, and every HTTP
 * call of the Segment library goes to the app's custom endpoint.
 */
public class SegmentUtils {

    /**
     * Receives the integration instance that ready waits for, once the library reports that
     * integration ready.
     */
    public interface PromiseListener {
        void onResult(Object result);
    }

    /**
     * Written only inside the synchronized getSegmentUtils, so every plug-in instance in the
     * process shares this one client.
     */
    private static SegmentUtils segmentUtils;
    private final Analytics analytics;

    private SegmentUtils(Context context, final String segmentUrl, String segmentKey) {
        analytics = new Analytics.Builder(context, segmentKey)
                .connectionFactory(new ConnectionFactory() {
                    // Keeps the path of the library's own URL and replaces its host by segmentUrl.
                    @Override
                    protected HttpURLConnection openConnection(String url) throws IOException {
                        return super.openConnection(segmentUrl.replaceAll("/+$", "") + new URL(url).getFile());
                    }
                })
                .build();
    }

    /** Segment refuses a second client with the same key in one process: the first one is kept. */
    public static synchronized SegmentUtils getSegmentUtils(Context context, String segmentUrl, String segmentKey) {
        // The context, URL and key are used only on the first call, so a later call with a
        // different key still gets the first client.
        if (segmentUtils == null) {
            segmentUtils = new SegmentUtils(context, segmentUrl, segmentKey);
        }
        return segmentUtils;
    }

    private static Options campaign(AnalyticsContext.Campaign campaign) {
        // The campaign is set on the message context under the key campaign, which is where the
        // test finds it at Segment.
        return new Options().putContext("campaign", campaign);
    }

    private static Properties properties(Map<String, Object> map) {
        Properties properties = new Properties();
        properties.putAll(map);
        return properties;
    }

    private static Traits traits(Map<String, Object> map) {
        Traits traits = new Traits();
        traits.putAll(map);
        return traits;
    }

    public void track(String event, Map<String, Object> map) {
        analytics.track(event, properties(map));
    }

    public void utmTrack(String event, Map<String, Object> map, AnalyticsContext.Campaign campaign) {
        analytics.track(event, properties(map), campaign(campaign));
    }

    public void page(String name, Map<String, Object> map) {
        // page is sent as a screen call, so it reaches Segment as a message of type screen
        // carrying the given name.
        analytics.screen(name, properties(map));
    }

    public void utmPage(String name, Map<String, Object> map, AnalyticsContext.Campaign campaign) {
        // The first argument is the screen category; it is left null, so only the name identifies
        // the screen.
        analytics.screen(null, name, properties(map), campaign(campaign));
    }

    public void identify(String userId, Map<String, Object> map) {
        // Null options are the only difference from utmIdentify, which passes the campaign
        // instead.
        analytics.identify(userId, traits(map), null);
    }

    public void utmIdentify(String userId, Map<String, Object> map, AnalyticsContext.Campaign campaign) {
        analytics.identify(userId, traits(map), campaign(campaign));
    }

    public void reset() {
        // The test shows that, after this, the next event carries a new anonymousId and no userId.
        analytics.reset();
    }

    public String anonymousId() {
        // This is the anonymousId sent with each later message until reset.
        return analytics.getAnalyticsContext().traits().anonymousId();
    }

    public void ready(String integration, final PromiseListener listener) {
        // The listener is called only when the library reports the named integration ready; if it
        // never does, the caller gets no answer at all.
        analytics.onIntegrationReady(integration, new Analytics.Callback<Object>() {
            @Override
            public void onReady(Object instance) {
                listener.onResult(instance);
            }
        });
    }
}
