/*
 * Base for the plugin tests. Before each test it builds and resumes MainActivity with Robolectric
 * and takes its Cordova web view. exec calls a plugin's execute with a callback that stores every
 * PluginResult in results instead of sending it to JavaScript. Results and page loads are posted
 * to the main looper, so last, lastLoadedUrl and until idle that looper before they read. await
 * waits for the count-th result when a plugin answers from another thread.
 */
package com.iflytek.musicexam.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.iflytek.musicexam.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Launches MainActivity and runs a plugin's action as cordova.exec does, recording what it sends back.
 */
public abstract class HostTest {
    protected MainActivity activity;
    protected CordovaWebView appView;
    /**
     * Every result sent through any exec callback, in order of arrival; each test gets a new list.
     */
    protected final List<PluginResult> results = new ArrayList<>();

    @Before
    public void launch() {
        // setup runs the lifecycle through create, start and resume, so plugins marked to load at
        // start already exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a protected field of CordovaActivity and is read by reflection.
        appView = ReflectionHelpers.getField(activity, "appView");
    }

    protected boolean exec(String service, String action, String rawArgs) throws Exception {
        CallbackContext callback = new CallbackContext("cb", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // rawArgs is the JSON array text that Cordova would pass; the return value is the plugin's
        // own answer to whether it handled the action.
        return appView.getPluginManager().getPlugin(service).execute(action, rawArgs, callback);
    }

    protected PluginResult last() {
        shadowOf(Looper.getMainLooper()).idle();
        // This gives null when nothing has been sent yet, which lets a test check that a plugin is
        // still waiting.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /** A String message is compared as the JSON string that Cordova sends, anything else as its text. */
    protected void assertResult(PluginResult.Status status, Object message) {
        PluginResult result = last();
        assertEquals(status.ordinal(), result.getStatus());
        // For example "abc" is compared as "\"abc\"", while the number 3 is compared as "3".
        assertEquals(message instanceof String ? JSONObject.quote((String) message) : String.valueOf(message),
                result.getMessage());
    }

    /** Idles the main looper, where plugins' results from other threads arrive, until the condition holds. */
    protected void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, so the wait lasts at least about 5 seconds before it fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected PluginResult await(int count) throws InterruptedException {
        until(() -> results.size() >= count);
        // count is 1-based and picks the count-th result overall, which is not necessarily the
        // latest one.
        return results.get(count - 1);
    }

    protected String lastLoadedUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) appView.getView()).getLastLoadedUrl();
    }
}
