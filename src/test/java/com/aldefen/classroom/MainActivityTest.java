/*
 * Tests MainActivity's jobs that need no classroom server: activation, the cohort-key dialog, the
 * camera request, portal and settings buttons, hub address checks, device info and tabs. It also
 * tests ServerService on its own. Each test launches a fresh activity through AppTestCase and taps
 * views by id name or text. It checks views, toasts, the clipboard, and the intents the
 * Robolectric application shadow records.
 */
package com.aldefen.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The jobs that start from MainActivity without the classroom server, and the app's own classes. */
public class MainActivityTest extends AppTestCase {

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next start
        // in order.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheActivationScreenWithTheDefaultDeveloperKey() {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activation_layout).getVisibility());
        assertEquals("MCowBQYDK2VwAyEAFztQvtgcQYc_1IZ-eLIkIy6rWY6Iwuaz8eAaaxaKbOU", text(R.id.et_dev_public_key));
        assertEquals("Status: Not activated", text(R.id.tv_license_status));
    }

    @Test
    public void activationRefusesAnEmptyKey() {
        launch();
        tap("btn_activate");
        assertEquals("Please enter a valid license key", text(R.id.tv_activation_error));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_activation_error).getVisibility());
    }

    @Test
    public void aCohortKeyIsNotSubmittedAndOpensLearnerCoverage() {
        launch();
        // A key of this form is treated as a cohort license: the test expects an error and a
        // dialog, not a submission.
        type("et_license_key", "UP3.school.cohort");
        tap("btn_activate");
        assertTrue(text(R.id.tv_activation_error).startsWith("Cohort license: finish explicit learner assignment"));
        assertTrue(dialogText().contains("Assign cohort license"));

        tap("Copy and open");
        assertEquals("UP3.school.cohort", clipboard());
        Intent portal = nextStarted();
        assertEquals(TeacherWebViewActivity.class.getName(), portal.getComponent().getClassName());
        // Copy and open is expected to put the key on the clipboard and open the licensing page
        // inside TeacherWebViewActivity.
        assertEquals("http://localhost:3000/teacher/licensing.html", portal.getStringExtra("extra_url"));
    }

    @Test
    public void theCameraIsAskedForBeforeTheScanner() {
        launch();
        tap("btn_scan_credentials_qr");
        // The scanner button must request the camera first. The denial is then delivered by
        // calling onRequestPermissionsResult directly, and the app should answer with the fallback
        // toast.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(82, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission denied. Use the manual QR payload fallback.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void portalButtonsOpenThePagesAndSettings() {
        launch();
        tap("btn_launch_teacher_browser");
        // Teacher pages open in TeacherWebViewActivity through extra_url.
        assertEquals("http://localhost:3000/teacher", nextStarted().getStringExtra("extra_url"));
        tap("btn_launch_teacher_hub_browser");
        assertEquals("http://localhost:3000/teacher/hub", nextStarted().getStringExtra("extra_url"));
        tap("btn_launch_student_browser");
        Intent student = nextStarted();
        // The student page and parent portal leave as ACTION_VIEW intents, with the address in the
        // data, not an extra.
        assertEquals(Intent.ACTION_VIEW, student.getAction());
        assertEquals("http://localhost:3000/play", student.getDataString());
        tap("btn_launch_parent_portal_browser");
        assertEquals("https://classroom-hub.example/parent/login", nextStarted().getDataString());
        tap("btn_hotspot_config");
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void theHubUrlIsSavedOnlyWhenItIsHttpsAndNotLocal() {
        launch();
        tap("Settings");
        tap("Sync");
        tap("tv_hub_advanced_toggle");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hub_advanced_section).getVisibility());
        assertEquals("▾ Advanced — change Hub server", text(R.id.tv_hub_advanced_toggle));

        // Plain http, localhost, user info in the URL and a private 10.x address are each expected
        // to be refused. After each one, the field shows the default hub again.
        for (String refused : new String[]{"http://hub.school.example", "https://localhost:8443",
                "https://user@hub.school.example", "https://10.0.2.2"}) {
            type("et_hub_url", refused);
            tap("btn_save_hub_url");
            assertEquals(refused, "https://classroom-hub.example", text(R.id.et_hub_url));
        }

        type("et_hub_url", "hub.school.example/");
        tap("btn_save_hub_url");
        assertEquals("Hub endpoint saved: https://hub.school.example", ShadowToast.getTextOfLatestToast());
        assertEquals("Hub Endpoint: https://hub.school.example\nLast Sync: Ready to sync", text(R.id.tv_hub_sync_status));

        // Relaunching must show the saved hub, so it is stored, not just kept in the view.
        launch();
        assertEquals("https://hub.school.example", text(R.id.et_hub_url));
    }

    @Test
    public void deviceInformationIsShown() {
        launch();
        tap("Settings");
        tap("btn_refresh_device_info");
        // The CPU count comes from the JVM running the test. The Android line matches the API
        // level Robolectric runs under, 35 here.
        assertEquals("CPU: " + Runtime.getRuntime().availableProcessors() + " CPU Cores", text(R.id.tv_device_cpu));
        assertTrue(text(R.id.tv_device_ram).matches("RAM: [\\d.]+ [KMG]B total / [\\d.]+ [KMG]B max"));
        assertTrue(text(R.id.tv_device_storage).startsWith("Free Storage: "));
        assertEquals("Android 15 (API 35)", text(R.id.tv_device_android));
    }

    @Test
    public void tabsShowOneLayoutAtATime() {
        launch();
        int[] layouts = {R.id.tab_server_layout, R.id.tab_sync_layout, R.id.tab_ai_layout, R.id.tab_settings_layout};
        // shown[t] is the index in layouts that must be visible after tapping tabs[t]. Server
        // comes last, so each tab is tapped while a different one is showing.
        String[] tabs = {"Sync", "AI", "Settings", "Server"};
        int[] shown = {1, 2, 3, 0};
        for (int t = 0; t < tabs.length; t++) {
            tap(tabs[t]);
            for (int i = 0; i < layouts.length; i++) {
                assertEquals(tabs[t] + " " + i, i == shown[t] ? View.VISIBLE : View.GONE,
                        activity.findViewById(layouts[i]).getVisibility());
            }
        }
    }

    @Test
    public void theServerServiceRunsInTheForegroundUntilStopped() {
        ServerService.start(app());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(ServerService.class.getName(), started.getComponent().getClassName());

        // Robolectric builds the service from the recorded intent and runs onStartCommand, which
        // must post the ongoing foreground notification.
        ServerService service = Robolectric.buildService(ServerService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Classroom server is running", shadowOf(notification).getContentTitle());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        ServerService.stop(app());
        // stopService is recorded as a stopped-service intent for this class.
        assertEquals(ServerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
