/*
 * Drives MainActivity end to end under Robolectric against a real HTTP listener on localhost port
 * 3000, which each test brings up, usually through startTrial. Tests tap and type into views, then
 * wait until text, dialogs or toasts show the server's answer. Files in the app's data directory
 * are the state the tests share with the server: tests write them to set up a scenario and read
 * them back to check what the server stored or generated. answers() probes the health endpoint
 * directly, so a stop or restart is confirmed at the socket as well as on screen.
 */
package com.aldefen.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs that MainActivity runs through the classroom server stand-in. */
public class ServerJobsTest extends AppTestCase {
    /**
     * Fixture with one admin teacher, two students and three sessions; the sync test expects
     * exactly these counts, and the backup-key test taps a label built from this teacher's name,
     * username and role.
     */
    private static final String CLASSROOM = "{\"schoolName\":\"Hillside Primary\","
            + "\"teachers\":[{\"id\":\"t1\",\"name\":\"Ada Lovelace\",\"username\":\"ada\",\"role\":\"admin\"}],"
            + "\"students\":[{\"id\":\"s1\"},{\"id\":\"s2\"}],\"sessions\":[{\"id\":\"c1\"},{\"id\":\"c2\"},{\"id\":\"c3\"}]}";

    /**
     * True only when GET /api/health returns 200. A refused connection, a connect that exceeds 500
     * ms or any other exception yields false, so waitFor(() -> !answers()) passes once the
     * listener has closed.
     */
    private static boolean answers() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:3000/api/health").openConnection();
            conn.setConnectTimeout(500);
            return conn.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void theFreeTrialStartsTheServerThroughNativeLib() {
        // Starting the trial must hide the activation screen and report the server on port 3000
        // before any of the checks below.
        startTrial();
        assertEquals("Starting Free Trial Mode!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.activation_layout).getVisibility());
        assertEquals("Server Status: RUNNING (Port 3000)", text(R.id.loading_status));
        assertTrue(text(R.id.tv_connection_url).startsWith("• Local Device: http://localhost:3000"));
        // The service token file must exist once the server is running; a later test overwrites it
        // to force an Unauthorized reply.
        assertTrue(data("service_token.txt").exists());
        // The started-service queue is consumed here, so the ServerService start is checked only
        // once.
        assertEquals(ServerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theServerRefusesALicenceKeyFromTheScreenAndTheDialog() {
        // Launched without the trial, so the activation screen with the licence field is still
        // showing.
        launch();
        type("et_license_key", "AF-1234-5678");
        tap("btn_activate");
        // The refusal arrives later, so the test waits for the error view to appear before reading
        // its text.
        waitFor("the refusal", () -> activity.findViewById(R.id.tv_activation_error).getVisibility() == View.VISIBLE);
        assertEquals("License key refused: this classroom server cannot verify licences.", text(R.id.tv_activation_error));
        assertEquals("License activation failed", text(R.id.loading_status));

        // The same key is then tried from the Settings dialog, which first rejects an empty field
        // with a validation message.
        tap("btn_try_trial");
        tap("Settings");
        tap("btn_activate_license");
        tap("Activate");
        assertTrue(dialogText().contains("Please enter a valid license key"));
        type("Enter License Key", "AF-1234-5678");
        tap("Activate");
        waitFor("the dialog's refusal", () -> dialogText().contains("License key refused"));
        // The dialog stays open after the server refuses, so the user can correct the key.
        assertTrue(AppStart.openDialog().isShowing());
    }

    @Test
    public void theScannedCredentialsComeBackFromTheActivationPage() {
        // Camera permission is granted up front so the scan button goes straight to the scanner
        // activity.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        launch();
        tap("btn_scan_credentials_qr");
        Intent scanner = shadowOf(app()).getNextStartedActivity();
        assertEquals("http://localhost:3000/activation", scanner.getStringExtra("extra_url"));

        // The scanner activity is built from the very intent MainActivity started, so it loads the
        // URL MainActivity passed in extra_url.
        ActivityController<TeacherWebViewActivity> page = Robolectric.buildActivity(TeacherWebViewActivity.class, scanner).setup();
        WebView webView = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:3000/activation", shadowOf(webView).getLastLoadedUrl());
        TeacherWebViewActivity.ActivationBridge bridge =
                (TeacherWebViewActivity.ActivationBridge) shadowOf(webView).getJavascriptInterface("AndroidActivation");
        bridge.submitPayload("{\"t\":\"uplay-school-credentials\",\"v\":1,\"licenseKey\":\"AF-1234\","
                + "\"hubUrl\":\"hub.school.example\"}");
        // A valid payload must close the page with RESULT_OK, and its result intent is handed back
        // to MainActivity below.
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());

        // The returned licence key fills the field and is then sent to the server, which refuses
        // it as before.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, shadowOf(page.get()).getResultIntent());
        assertEquals("AF-1234", text(R.id.et_license_key));
        waitFor("the server's answer", () -> text(R.id.tv_activation_error).startsWith("License key refused"));

        // A payload whose type field is not the credentials type is rejected before anything
        // reaches the server.
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("activation_payload", "{\"t\":\"other\",\"v\":1}"));
        assertEquals("Unsupported credentials QR format", text(R.id.tv_activation_error));
        // After a fresh launch the hub URL from the accepted payload is still shown, so it was
        // stored despite the later rejected payload.
        launch();
        assertEquals("https://hub.school.example", text(R.id.et_hub_url));
    }

    @Test
    public void theServerStopsStartsAndRestarts() {
        startTrial();
        // The toggle stops a running server; the test waits for the chip, then for the socket
        // itself to close.
        tap("btn_toggle_server");
        waitFor("the stop", () -> text(R.id.chip_server_status).equals("○ STOPPED"));
        assertEquals("Server Stopped.", ShadowToast.getTextOfLatestToast());
        waitFor("the listener to close", () -> !answers());
        // The stopped-service queue must name ServerService.
        assertEquals(ServerService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        tap("btn_toggle_server");
        waitFor("the start", () -> text(R.id.chip_server_status).equals("● RUNNING"));
        // Starting again through the toggle must not leave a restart.signal file behind.
        assertFalse(data("restart.signal").exists());

        // A restart has to pass through STOPPED before RUNNING, so the two waits run in that order
        // and the listener must answer afterwards.
        tap("btn_restart_server");
        assertTrue(ShadowToast.showedToast("Restarting server..."));
        waitFor("the stop", () -> text(R.id.chip_server_status).equals("○ STOPPED"));
        waitFor("the restart", () -> text(R.id.chip_server_status).equals("● RUNNING"));
        assertTrue(answers());
    }

    @Test
    public void theSetupCodeIsShownCopiedAndHandedToTheWizard() throws Exception {
        startTrial();
        // The server writes the one-time setup code to setup_code.txt; the banner, status line and
        // clipboard must all show that same value.
        String code = read(data("setup_code.txt"));
        waitFor("the banner", () -> activity.findViewById(R.id.setup_code_banner).getVisibility() == View.VISIBLE);
        assertEquals(code, text(R.id.tv_setup_code_banner_code));
        assertTrue(text(R.id.tv_setup_code_status).startsWith("One-time setup code: " + code));

        tap("btn_copy_setup_code");
        assertEquals(code, clipboard());
        tap("btn_open_setup_wizard");
        // The wizard URL carries the setup code plus the hub URL, percent-encoded.
        assertEquals("http://localhost:3000/setup?resumeHub=1&setupCode=" + code
                        + "&hubUrl=https%3A%2F%2Fclassroom-hub.example",
                shadowOf(app()).getNextStartedActivity().getStringExtra("extra_url"));
    }

    @Test
    public void backupKeysAreListedRegeneratedAndShared() throws Exception {
        launch();
        // classroom.json is written before the trial starts, so the server begins with a teacher
        // already present, setup reads as complete and the banner stays hidden.
        write(data("classroom.json"), CLASSROOM);
        tap("btn_try_trial");
        waitFor("the server", () -> text(R.id.chip_server_status).equals("● RUNNING"));
        waitFor("setup done", () -> text(R.id.tv_setup_code_status).startsWith("Setup is complete"));
        assertEquals(View.GONE, activity.findViewById(R.id.setup_code_banner).getVisibility());

        tap("Settings");
        tap("btn_view_backup_keys");
        waitFor("the accounts", () -> AppStart.openDialog() != null);
        // Each account row shows name, username, role and the count of unused keys, which is 0 for
        // this fixture.
        tap("Ada Lovelace (ada, admin) — 0 unused keys");
        assertTrue(dialogText().contains("Regenerate backup keys?"));
        tap("Regenerate");
        waitFor("the keys", () -> dialogText().contains("Backup keys — Ada Lovelace"));

        tap("Share");
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("AldeFen teacher backup keys for Ada Lovelace:\n\n"));
        // The shared text puts the keys after the first blank line, one per line; the test expects
        // 8.
        String[] keys = text.substring(text.indexOf("\n\n") + 2).split("\n");
        assertEquals(8, keys.length);
        JSONArray hashes = new JSONObject(read(data("classroom.json"))).getJSONArray("teachers")
                .getJSONObject(0).getJSONArray("recoveryKeyHashes");
        // The first key's SHA-256, as lowercase hex, must equal the first stored hash, and the
        // key's plain text must not appear anywhere in classroom.json.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256.digest(keys[0].getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), hashes.getString(0));
        assertFalse(read(data("classroom.json")).contains(keys[0]));
    }

    @Test
    public void theEmergencyResetCodeIsShownOnceTheServerMadeIt() throws Exception {
        // Before any server start no reset code file exists, so the button only shows a toast.
        launch();
        tap("Settings");
        tap("btn_show_reset_code");
        assertEquals("No reset code found yet — start the server once to generate it.", ShadowToast.getTextOfLatestToast());

        startTrial();
        tap("Settings");
        tap("btn_show_reset_code");
        // After the server has run, the dialog must show the code from factory_reset_code.txt, and
        // Copy puts exactly that code on the clipboard.
        String code = read(data("factory_reset_code.txt"));
        assertTrue(dialogText().contains("Emergency Reset Code"));
        assertTrue(dialogText().contains(code));
        tap("Copy");
        assertEquals(code, clipboard());
    }

    @Test
    public void hubSyncCountsTheClassroomData() throws Exception {
        startTrial();
        // The fixture is written after the server starts; the sync reports the counts found in the
        // current file.
        write(data("classroom.json"), CLASSROOM);
        tap("Sync");
        tap("btn_trigger_sync");
        waitFor("the sync", () -> text(R.id.tv_sync_log).startsWith("✓"));
        assertEquals("✓ Synced 2 students and 3 sessions\n• Students in DB: 2\n• Sessions logged: 3", text(R.id.tv_sync_log));
        // The sync writes lastSyncAt back into classroom.json, and the status line must repeat
        // that value.
        String syncedAt = new JSONObject(read(data("classroom.json"))).getString("lastSyncAt");
        assertEquals("Hub Endpoint: https://classroom-hub.example\nLast Sync: " + syncedAt, text(R.id.tv_hub_sync_status));
        assertEquals("Sync Successful!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallWithAWrongServiceTokenIsRefused() throws Exception {
        startTrial();
        // The token file no longer matches the token the server started with, so the sync call is
        // answered Unauthorized.
        write(data("service_token.txt"), "not-the-token");
        tap("Sync");
        tap("btn_trigger_sync");
        waitFor("the refusal", () -> text(R.id.tv_sync_log).startsWith("✗"));
        assertEquals("✗ Sync Failed: Unauthorized", text(R.id.tv_sync_log));
    }

    @Test
    public void aiDiagnosticsListTheModels() throws Exception {
        startTrial();
        // Only the lookup table file exists, so it alone reads Ready and the other three lines
        // read Offline.
        write(data("models/tier3-lookup.bin"), "table");
        tap("AI");
        tap("btn_run_ai_diagnostic");
        waitFor("the diagnostics", () -> text(R.id.tv_ai_diagnostics_status).startsWith("• AI"));
        assertEquals("• AI Features Enabled: true\n• Gemma 4 E2B: Offline\n• LiteRT-LM runtime: Offline\n"
                + "• MediaPipe Vision: Offline\n• Tier 3 lookup table: Ready ✓", text(R.id.tv_ai_diagnostics_status));
    }

    @Test
    public void anAiPromptNeedsAnInstalledModel() throws Exception {
        startTrial();
        tap("AI");
        type("et_ai_prompt", "Name three planets");
        // With no model file present the prompt gets an error reply instead of an answer.
        tap("btn_send_ai_prompt");
        waitFor("the error", () -> text(R.id.tv_ai_response).startsWith("Gogo AI Reply:"));
        assertEquals("Gogo AI Reply:\nNo AI model is installed. Install one under Settings.", text(R.id.tv_ai_response));

        // Once this model file exists, the same prompt is answered, and the reply quotes the
        // prompt with its word count of 3.
        write(data("models/gemma-4-E2B-it.bin"), "weights");
        tap("btn_send_ai_prompt");
        waitFor("the reply", () -> text(R.id.tv_ai_response).contains("Gemma"));
        assertEquals("Gogo AI Reply:\n[Gemma 4 E2B, stand-in reply] You asked (3 words): \"Name three planets\"",
                text(R.id.tv_ai_response));
    }

    @Test
    public void aModelInstallsWithProgressAndASecondDownloadIsRefused() {
        startTrial();
        tap("Settings");
        // The status line shows the size before installing, and the test waits for it so the
        // Settings content has loaded first.
        waitFor("the model status", () -> text(R.id.tv_model_gemma_status).equals("Status: Not installed (1.3 GB)"));
        tap("btn_model_lookup_download");
        waitFor("the download", () -> text(R.id.tv_model_progress_status).startsWith("Downloading tier3-lookup"));
        // A second download requested while the lookup table is still downloading is refused with
        // an error naming the running download.
        tap("btn_model_gemma_download");
        waitFor("the refusal", () -> text(R.id.tv_model_progress_status).equals("Error: tier3-lookup is already downloading"));
        // The first download still completes: button text, hidden progress layout and the file on
        // disk all confirm it.
        waitFor("the install", () -> text(R.id.tv_model_lookup_status).equals("Status: Installed ✓"));
        assertEquals("✓ Installed", text(R.id.btn_model_lookup_download));
        assertEquals(View.GONE, activity.findViewById(R.id.model_progress_layout).getVisibility());
        assertTrue(data("models/tier3-lookup.bin").exists());
    }

    @Test
    public void allModelsInstallInOneGo() {
        startTrial();
        tap("Settings");
        tap("btn_download_all_models");
        // The batch is done once the completion toast appears; the status lines are then checked
        // in turn.
        waitFor("the batch", () -> "AI model setup complete!".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the statuses", () -> text(R.id.tv_model_gemma_status).equals("Status: Installed ✓"));
        for (int id : new int[]{R.id.tv_model_litertlm_status, R.id.tv_model_mediapipe_status, R.id.tv_model_lookup_status}) {
            assertEquals("Status: Installed ✓", text(id));
        }
    }

    @Test
    public void serverLogsShowHealthAndTheCrashReport() throws Exception {
        startTrial();
        write(data("classroom.json"), CLASSROOM);
        tap("Settings");
        tap("btn_view_logs");
        waitFor("the health", () -> text(R.id.tv_server_logs).startsWith("[System Health Check]"));
        // The health block is matched with a pattern because uptime varies; the school name comes
        // from the fixture written above.
        assertTrue(text(R.id.tv_server_logs).matches("(?s).*• Status: HEALTHY\n• Server Version: v13\\.1\\.0\n"
                + "• Uptime: \\d+ seconds\n• School: Hillside Primary\n• Plan: Free Trial\n.*"));

        // A broken data file crashes the server: the crash is logged and the app asks for a restart.
        write(data("classroom.json"), "{broken");
        // Syncing makes the server read the broken file and crash, which stops it and brings up
        // the restart dialog.
        tap("Sync");
        tap("btn_trigger_sync");
        waitFor("the dead runtime", () -> dialogText().contains("Server needs an app restart"));
        assertEquals("○ STOPPED", text(R.id.chip_server_status));
        // Declining the restart leaves the server offline, so the log view falls back to the saved
        // crash report.
        tap("Not Now");
        tap("Settings");
        tap("btn_view_logs");
        waitFor("the crash report", () -> text(R.id.tv_server_logs).contains("[Last crash report — data/crash.log]"));
        assertTrue(text(R.id.tv_server_logs).startsWith("Server offline or unresponsive."));
        assertTrue(text(R.id.tv_server_logs).contains("SyntaxError"));

        // Opening the teacher browser while the runtime is dead brings the restart dialog back
        // instead of a page.
        tap("Server");
        tap("btn_launch_teacher_browser");
        assertTrue(dialogText().contains("Server needs an app restart"));
    }

    @Test
    public void licenceStatusComesFromTheServer() {
        startTrial();
        // Before the server is asked, the status is a local placeholder; pausing and resuming
        // triggers the query whose answer replaces it.
        assertEquals("Local mode: Free Trial\nStart the server to verify current coverage.", text(R.id.tv_license_status));
        controller.pause().resume();
        waitFor("the server's status", () -> text(R.id.tv_license_status).startsWith("Status:"));
        assertEquals("Status: not activated (trial)\nLicense active: No\nWhole-school complete coverage: No",
                text(R.id.tv_license_status));
    }

    @Test
    public void factoryResetNeedsTheCodeThenErasesAndRestarts() throws Exception {
        startTrial();
        write(data("classroom.json"), CLASSROOM);
        tap("Settings");
        tap("btn_deactivate_license");
        // A wrong reset code is refused even with the confirmation phrase typed, and
        // classroom.json must survive that attempt.
        tap("Continue");
        type("Emergency Reset Code", "WRONG-CODE");
        type("Type RESET CLASSROOM", "RESET CLASSROOM");
        tap("Erase Everything");
        waitFor("the refusal", () -> "Reset failed: Wrong emergency reset code".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(data("classroom.json").exists());

        String code = read(data("factory_reset_code.txt"));
        tap("btn_deactivate_license");
        tap("Continue");
        // Both the code and the phrase are typed in lower case and still accepted, so these checks
        // ignore case.
        type("Emergency Reset Code", code.toLowerCase());
        type("Type RESET CLASSROOM", "reset classroom");
        // A successful reset deletes classroom.json and schedules an alarm that relaunches
        // MainActivity.
        tapAndExpectRestart("Erase Everything");
        assertEquals("Classroom reset. Restarting app for first-run setup...", ShadowToast.getTextOfLatestToast());
        assertFalse(data("classroom.json").exists());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        Intent relaunch = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());

        // The relaunched app shows the activation screen again for first-run setup.
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activation_layout).getVisibility());
    }
}
