/*
 * Tests the assist plugin's free-space action, its low-memory warning to the page and its exit
 * action. The memory warning needs no action: the test calls onTrimMemory on the activity and
 * watches which URL the web view last loaded. The exit test swaps in a security manager so that
 * System.exit throws instead of ending the test JVM.
 */
package com.iflytek.musicexam.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentCallbacks2;
import android.os.Environment;
import android.webkit.WebView;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AssistPluginTest extends HostTest {
    private static final String WARNING = "javascript:ramWarning()";

    @Test
    public void freeDiskSpaceInMIsTheExternalStorageFreeMegabytes() throws Exception {
        exec("AssistPlugin", "freeDiskSpaceInM", "[]");
        // Bytes are whole-divided into megabytes, for example 5,767,168 / 1,048,576 = 5.
        long free = Environment.getExternalStorageDirectory().getFreeSpace() / (1024 * 1024);
        assertResult(PluginResult.Status.OK, free);
    }

    @Test
    public void lowMemoryAtRunningLowOrCriticalWarnsThePage() {
        // No action is run: the watch is set up when the app starts.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        // Neither moderate pressure nor a hidden UI may trigger the warning.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNotEquals(WARNING, lastLoadedUrl());
        for (int level : new int[]{ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL}) {
            ((WebView) appView.getView()).loadUrl("about:blank");
            activity.onTrimMemory(level);
            assertEquals(WARNING, lastLoadedUrl());
        }
    }

    @Test
    public void exitAppKillsTheProcessAndExitsTheVm() throws Exception {
        SecurityManager before = System.getSecurityManager();
        // With checkPermission empty, every other check passes; only exit is turned into an
        // exception that carries the status.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            exec("AssistPlugin", "exitApp", "[]");
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored whether or not exit was reached, so later tests can
            // end the JVM normally.
            System.setSecurityManager(before);
        }
        // The exception stops the action at System.exit, so the kill it recorded came before the
        // exit.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
