/*
 * Tests the authorization plugin's checkAudioStatus and openSetting actions. The test grants
 * permissions through the Robolectric application, or answers the permission dialog that a request
 * starts. checkAudioStatus is expected to give 3 when everything is granted, 1 after a refusal and
 * 0 below API 23. Arguments replace the default storage and audio permissions.
 */
package com.iflytek.musicexam.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest extends HostTest {
    /**
     * The order matters: answerDialog sets results by index, and index 1 is RECORD_AUDIO.
     */
    private static final String[] DEFAULTS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO};

    /** Answers the permission dialog as Android does: grants what the user allowed, then returns its result. */
    private void answerDialog(boolean allow) {
        // Robolectric records a permission request as an activity started for result; this takes
        // that request.
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        // The request must name exactly the default permissions, in this order.
        assertArrayEquals(DEFAULTS, dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        int[] results = new int[DEFAULTS.length];
        if (allow) {
            // The grant is made in the shadow application so later permission checks see it; the
            // results array stays all 0, which is PERMISSION_GRANTED.
            shadowOf(activity.getApplication()).grantPermissions(DEFAULTS);
        } else {
            // Only RECORD_AUDIO is refused here; results[0] stays 0, which means granted.
            results[1] = PackageManager.PERMISSION_DENIED;
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, DEFAULTS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The answer is delivered as the dialog's activity result, which the activity turns into a
        // permission result for the requester.
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void checkAudioStatusIsThreeWhenAlreadyGranted() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(DEFAULTS);
        exec("Authorization", "checkAudioStatus", "[]");
        assertResult(PluginResult.Status.OK, 3);
        // When everything is already granted, no dialog may be opened.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void checkAudioStatusAsksAndGivesOneWhenRefusedThreeWhenGranted() throws Exception {
        exec("Authorization", "checkAudioStatus", "[]");
        // No result is sent before the user answers the dialog.
        assertNull(last());
        answerDialog(false);
        assertResult(PluginResult.Status.OK, 1);

        exec("Authorization", "checkAudioStatus", "[]");
        answerDialog(true);
        assertResult(PluginResult.Status.OK, 3);
    }

    @Test
    public void checkAudioStatusIsZeroWithoutRuntimePermissions() throws Exception {
        // Runtime permissions start at API 23, so 22 takes the path that asks for nothing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        exec("Authorization", "checkAudioStatus", "[]");
        assertResult(PluginResult.Status.OK, 0);
    }

    @Test
    public void checkAudioStatusArgsReplaceTheDefaultPermissions() throws Exception {
        // The defaults stay ungranted, so a result of 3 can only come from checking the passed
        // permissions instead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS);
        exec("Authorization", "checkAudioStatus",
                "[\"" + Manifest.permission.CAMERA + "\",\"" + Manifest.permission.READ_CONTACTS + "\"]");
        assertResult(PluginResult.Status.OK, 3);
    }

    @Test
    public void openSettingOpensTheAppDetailsScreen() throws Exception {
        exec("Authorization", "openSetting", "[]");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings screen is addressed by a package: URI naming this app's package.
        assertEquals(Uri.parse("package:com.iflytek.musicexam"), intent.getData());
    }
}
