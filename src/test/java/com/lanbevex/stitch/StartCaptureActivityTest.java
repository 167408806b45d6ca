/*
 * Walks StartCaptureActivity through its three steps: the storage permission request, the overlay
 * settings screen, then the screen-capture consent. After these it starts CaptureService with the
 * consent's result code and data, and finishes. A refusal at any step shows user_cancel and
 * finishes without starting the service. Steps already granted are skipped, which the refusal test
 * uses to reach each later step.
 */
package com.lanbevex.stitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartCaptureActivityTest {
    private final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void grantsLeadToConsentAndThenToCaptureService() {
        StartCaptureActivity activity = Robolectric.setupActivity(StartCaptureActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        // The activity asks for storage as soon as it is set up.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The test delivers the answer by calling the handler directly, as the system would after
        // the dialog.
        activity.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // Overlays are allowed before the result returns, as the settings screen would leave them.
        ShadowSettings.setCanDrawOverlays(true);
        shadow.receiveResult(overlay.intent, Activity.RESULT_OK, null);

        Intent consent = shadow.getNextStartedActivityForResult().intent;
        Intent data = new Intent("consent");
        shadow.receiveResult(consent, Activity.RESULT_OK, data);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CaptureService.class.getName(), start.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, start.getIntExtra("code", 0));
        // The consent's result code travels as the code extra and its data intent as the data
        // extra.
        assertEquals("consent", ((Intent) start.getParcelableExtra("data")).getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachRefusalShowsUserCancelAndFinishes() {
        String cancel = RuntimeEnvironment.getApplication().getString(R.string.user_cancel);
        StartCaptureActivity denied = Robolectric.setupActivity(StartCaptureActivity.class);
        denied.onRequestPermissionsResult(2, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
        assertEquals(cancel, ShadowToast.getTextOfLatestToast());

        // With storage already granted, the first request of a new activity is the overlay screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        StartCaptureActivity noOverlay = Robolectric.setupActivity(StartCaptureActivity.class);
        ShadowActivity.IntentForResult overlay = shadowOf(noOverlay).getNextStartedActivityForResult();
        shadowOf(noOverlay).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertTrue(noOverlay.isFinishing());
        assertEquals(cancel, ShadowToast.getTextOfLatestToast());

        // With overlays allowed as well, the first request is the consent itself.
        ShadowSettings.setCanDrawOverlays(true);
        StartCaptureActivity noConsent = Robolectric.setupActivity(StartCaptureActivity.class);
        ShadowActivity.IntentForResult consent = shadowOf(noConsent).getNextStartedActivityForResult();
        assertNotNull(consent);
        shadowOf(noConsent).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertTrue(noConsent.isFinishing());
        assertEquals(cancel, ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
