/*
 * Checks that starting the app registers the four plugin services under their names. It also
 * checks that AssistPlugin is built eagerly at start. It reads the plugin manager's private map of
 * already built plugins before any lookup, because getPlugin would itself build and store entries.
 */
package com.iflytek.musicexam;

import static org.junit.Assert.assertTrue;

import com.iflytek.musicexam.plugin.AESPlugin;
import com.iflytek.musicexam.plugin.AssistPlugin;
import com.iflytek.musicexam.plugin.Authorization;
import com.iflytek.musicexam.plugin.HostTest;
import com.iflytek.musicexam.plugin.RecorderPlugin;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HostTest {
    @Test
    public void startRegistersTheFourPlugins() {
        PluginManager pm = appView.getPluginManager();
        // onload: AssistPlugin is made at start, before anyone asks for it.
        Map<String, CordovaPlugin> made = ReflectionHelpers.getField(pm, "pluginMap");
        assertTrue(made.get("AssistPlugin") instanceof AssistPlugin);
        for (String service : new String[]{"AESPlugin", "AssistPlugin", "Authorization", "RecorderPlugin"}) {
            // This loop only prints; the assertions below check each class.
            System.out.println(service + " -> " + pm.getPlugin(service).getClass().getName());
        }
        assertTrue(pm.getPlugin("AESPlugin") instanceof AESPlugin);
        assertTrue(pm.getPlugin("Authorization") instanceof Authorization);
        assertTrue(pm.getPlugin("RecorderPlugin") instanceof RecorderPlugin);
    }
}
