/*
 * Tests the server and app update jobs against a hub that a node script runs over HTTPS. Each test
 * gets a new temporary folder, and publish and zip put version.json and server packages into its
 * downloads folder. launchWithHub saves the hub's address through the Sync tab, so later checks
 * fetch from it. The tests then tap update buttons and wait, while the main looper runs, for the
 * toasts and dialogs the app shows. The cases cover server updates, optional and mandatory app
 * updates, package checks before install, redirects, and version comparison.
 */
package com.aldefen.classroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The server and app updates, which MainActivity and UpdateManager fetch from the hub stand-in. */
public class HubJobsTest extends AppTestCase {
    /**
     * Base of every hub request, and the prefix the parent-portal link is expected to carry once
     * the hub is saved.
     */
    private static final String HUB = "https://127.0.0.2:8443";
    /**
     * Folder where publish and zip put files for the hub to hand out; it is made anew before each
     * test.
     */
    private File downloads;

    @Before
    public void startHub() throws Exception {
        // A new folder per test, so files published by one test never reach the next.
        File folder = Files.createTempDirectory("hub").toFile();
        downloads = new File(folder, "downloads");
        downloads.mkdirs();
        // Output is dropped but errors go to this test's stderr, so a failing script still shows.
        // The process is a child of this JVM, so AppTestCase's @After ends it with the other
        // children.
        new ProcessBuilder("node", "stubs/hub/hub.js", folder.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Polls until a TCP connection to the hub's port succeeds, meaning the script is
        // listening; waitFor fails after 40 s.
        waitFor("the hub", () -> {
            try (Socket ignored = new Socket("127.0.0.2", 8443)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Launches the app and saves the hub's address under Sync, as a user would. */
    private void launchWithHub() {
        launch();
        tap("Sync");
        // The hub field sits in the Advanced section, which this toggle shows; find matches only
        // shown views.
        tap("tv_hub_advanced_toggle");
        type("et_hub_url", HUB);
        tap("btn_save_hub_url");
        // Ends on the Settings tab, where the update-check buttons are tapped next.
        tap("Settings");
    }

    private void publish(String versionJson) throws Exception {
        write(new File(downloads, "version.json"), versionJson);
    }

    /**
     * Entries come in pairs, name then content, so the count must be even, or entries[i + 1] runs
     * past the end. A name ending in "/" with empty content, as "classroom/", "", makes a folder
     * entry.
     */
    private void zip(String name, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(downloads, name)))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    /**
     * Compares only with the latest toast, so a matching toast followed by a newer one does not
     * count.
     */
    private void waitForToast(String text) {
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Substring match over the open dialog's shown texts; dialogText is empty while no dialog is
     * open.
     */
    private void waitForDialog(String text) {
        waitFor(text, () -> dialogText().contains(text));
    }

    @Test
    public void theClassroomServerUpdatesFromTheHubAndTheAppRestarts() throws Exception {
        // The published version equals the installed server's, so the first check is expected to
        // end in the up-to-date toast.
        publish("{\"version\":\"13.1.0\"}");
        launchWithHub();
        tap("btn_check_updates");
        waitForToast("Classroom Server is up to date! (v13.1.0)");

        publish("{\"version\":\"13.2.0\"}");
        // Files sit under a top folder, classroom/, which the update is expected to strip:
        // classroom/lib/app.js should land at nodejs-project/lib/app.js.
        zip("uplay-server.zip", "classroom/", "", "classroom/package.json", "{\"version\":\"13.2.0\"}",
                "classroom/lib/app.js", "// new");
        tap("btn_check_updates");
        waitForDialog("Classroom Server v13.2.0 is available (you have v13.1.0).");
        // Applying the update ends in restartAppProcess, whose exit the installed security manager
        // turns into a SecurityException. The assertions below read the state left at that point.
        tapAndExpectRestart("Update Now");
        assertEquals("Classroom server updated. Restarting app to apply it...", ShadowToast.getTextOfLatestToast());
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.update_progress_bar)).getProgress());
        File project = new File(app().getFilesDir(), "nodejs-project");
        assertEquals("{\"version\":\"13.2.0\"}", read(new File(project, "package.json")));
        assertEquals("// new", read(new File(project, "lib/app.js")));
        // The downloaded archive is expected to be removed after extraction.
        assertFalse(new File(app().getFilesDir(), "update_temp.zip").exists());
    }

    @Test
    public void aServerUpdateThatClimbsOutOfItsFolderIsRefused() throws Exception {
        publish("{\"version\":\"13.2.0\"}");
        // With the classroom/ prefix stripped, this entry becomes ../../escaped.txt. From
        // nodejs-project that points at the parent of the files folder, the place checked below.
        zip("uplay-server.zip", "classroom/../../escaped.txt", "bad");
        launchWithHub();
        tap("btn_check_updates");
        waitForDialog("Server update available");
        // A plain tap, because the refused update is expected to end in a toast, not a restart.
        tap("Update Now");
        waitForToast("Update error: java.io.IOException: Zip Slip vulnerability detected!");
        assertFalse(new File(app().getFilesDir().getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void anOptionalAppUpdateIsOfferedAtLaunchUntilLater() throws Exception {
        launchWithHub();
        tap("Server");
        tap("btn_launch_parent_portal_browser");
        // The parent-portal link follows the saved hub, so its address shows that the save took
        // effect.
        assertEquals(HUB + "/parent/login", shadowOf(app()).getNextStartedActivity().getDataString());

        publish("{\"version\":\"13.2.0\"}");
        // A second launch with a newer app published acts as the app's next start; the check is
        // expected to run by itself at launch.
        launch();
        waitForDialog("AldeFen v13.2.0 is available (you have v13.1.0).");
        assertTrue(dialogText().contains("Update available"));
        tap("Later");

        // Keeps the dialog closed with Later. After the next launch, the latest dialog must still
        // be this one or none, so no new offer appeared.
        Dialog later = AppStart.openDialog();
        launch();
        AppStart.settle(2);
        assertTrue(AppStart.openDialog() == later || AppStart.openDialog() == null);

        tap("Settings");
        tap("btn_check_app_updates");
        waitForDialog("Update available");

        // Publishing the installed version before the manual check turns its answer into the
        // up-to-date toast.
        publish("{\"version\":\"13.1.0\"}");
        tap("Later");
        tap("btn_check_app_updates");
        waitForToast("You're on the latest version (v13.1.0).");
    }

    @Test
    public void aMandatoryUpdateComesBackWhenTheAppResumes() throws Exception {
        // Major version 14 against the installed 13 is expected to make the update required.
        publish("{\"version\":\"14.0.0\"}");
        launchWithHub();
        tap("btn_check_app_updates");
        waitForDialog("Update required");
        assertTrue(dialogText().contains("AldeFen v14.0.0 is a major release."));
        // A required update offers no Later button to find.
        assertNull(AppStart.find(activity, "Later", android.view.View.class));
        Dialog gate = AppStart.openDialog();
        // Back must leave the gate showing.
        gate.onBackPressed();
        assertTrue(gate.isShowing());

        gate.dismiss();
        // After a forced dismiss, pause and resume must raise a new gate, so the check runs again
        // on resume.
        controller.pause().resume();
        waitForDialog("Update required");
        assertTrue(AppStart.openDialog() != gate);
    }

    @Test
    public void versionJsonDecidesWhetherAnUpdateIsMandatory() throws Exception {
        launchWithHub();
        // Each row holds version.json, the expected title, and a text to wait for. A minVersion
        // above the installed 13.1.0 and the security flag each force the required title. 13.10.0
        // is newer because 10 > 1 as numbers. This app's appVersions entry, 13.1.2, wins over the
        // top-level 99.0.0.
        String[][] cases = {
                {"{\"version\":\"13.2.0\",\"minVersion\":\"13.2.0\"}", "Update required", "is a major release"},
                {"{\"version\":\"13.1.1\",\"security\":true}", "Update required", "important security fix"},
                {"{\"version\":\"13.10.0\"}", "Update available", "AldeFen v13.10.0 is available"},
                {"{\"version\":\"99.0.0\",\"appVersions\":{\"classroom\":{\"versionName\":\"13.1.2\"}}}",
                        "Update available", "AldeFen v13.1.2 is available"},
        };
        for (String[] c : cases) {
            publish(c[0]);
            tap("btn_check_app_updates");
            waitForDialog(c[2]);
            assertTrue(c[0], dialogText().contains(c[1]));
            // Dismissing makes the next row's dialog the latest shown one.
            AppStart.openDialog().dismiss();
        }
    }

    @Test
    public void aDownloadedPackageIsCheckedBeforeTheInstaller() throws Exception {
        // A path relative to the hub, served as HTML, so the download succeeds but is not a
        // package.
        publish("{\"version\":\"13.2.0\",\"apps\":{\"classroom\":\"/downloads/classroom.apk\"}}");
        write(new File(downloads, "classroom.apk"), "<html>not found</html>");
        launchWithHub();
        tap("btn_check_app_updates");
        waitForDialog("Update available");
        tap("Update Now");
        waitForDialog("Update failed");
        assertTrue(dialogText().contains("The downloaded file is not a valid app package."));

        // A real package made by aapt (the app's resource package); this host reads no signatures.
        Files.copy(new File("target/resources.apk").toPath(), new File(downloads, "classroom.apk").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Retry downloads the copied package in full. It is still refused at the next check, with
        // a different message, and the file is kept in the cache for the size check.
        tap("Retry");
        waitForDialog("not a valid Android app package. The new release may still be publishing");
        File apk = new File(app().getCacheDir(), "updates/uplay-update.apk");
        assertEquals(new File("target/resources.apk").length(), apk.length());

        // The download dialog, closed by now, showed the progress.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The last shown dialog is the failure, so the download dialog is the one before it. Its
        // custom view's first child holds the label and then the progress bar.
        ViewGroup download = (ViewGroup) ((ViewGroup) shown.get(shown.size() - 2)
                .findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(100, ((ProgressBar) download.getChildAt(1)).getProgress());
        // Megabytes of 1048576 bytes, with one decimal: a 2621440-byte file gives 2.5, so the
        // label reads "100%  (2.5 / 2.5 MB)".
        String mb = String.format(Locale.US, "%.1f", apk.length() / 1048576.0);
        assertEquals("100%  (" + mb + " / " + mb + " MB)", ((TextView) download.getChildAt(0)).getText().toString());
    }

    @Test
    public void aDownloadRedirectedToAnotherHostGoesWithoutTheCredentials() throws Exception {
        // Both test servers get TLS built from the hub's key store, so they present the hub's key
        // material.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/hub/hub.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // The package's address (port 8444) redirects to another port, which records the token that it gets.
        List<String> tokens = new CopyOnWriteArrayList<>();
        // Port 8444 answers with a 302 to port 8445. Port 8445 records the token header it got,
        // "null" when absent, and answers 404.
        HttpHandler handler = exchange -> {
            if (exchange.getLocalAddress().getPort() == 8444) {
                exchange.getResponseHeaders().add("Location", "https://127.0.0.2:8445/classroom.apk");
                exchange.sendResponseHeaders(302, -1);
            } else {
                tokens.add(String.valueOf(exchange.getRequestHeaders().getFirst("X-Hub-Token")));
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        };
        List<HttpsServer> servers = new ArrayList<>();
        try {
            // Both servers are stopped in finally, even if a later one fails to start.
            for (int port : new int[] {8444, 8445}) {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", port), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.createContext("/", handler);
                server.start();
                servers.add(server);
            }
            publish("{\"version\":\"13.2.0\",\"apps\":{\"classroom\":\"https://127.0.0.2:8444/classroom.apk\"}}");
            launch();
            // Built directly, with a hook that sets the token header on its connections, so the
            // test can see what reaches the redirect target.
            new UpdateManager(activity, activity.getSharedPreferences("updates", 0), "classroom",
                    "/downloads/uplay-android.apk", "13.1.0", conn -> conn.setRequestProperty("X-Hub-Token", "secret"))
                    .check(HUB, true);
            waitForDialog("Update available");
            tap("Update Now");
            waitForDialog("Download refused (HTTP 404)");
            // Exactly one request reached the other port, and it carried no token.
            assertEquals(Collections.singletonList("null"), tokens);
        } finally {
            servers.forEach(server -> server.stop(0));
        }
    }

    @Test
    public void versionsCompareByTheirNumbers() {
        // 1.10.0 is newer than 1.9.0 because the parts compare as numbers, 10 > 9, not as text.
        assertTrue(UpdateManager.compareVersions("1.10.0", "1.9.0") > 0);
        assertTrue(UpdateManager.compareVersions("13.1.0", "13.2.0") < 0);
        // The expected rules: a leading v and a dash suffix are dropped, missing parts count as 0,
        // and text with no number equals 0.0.0.
        assertEquals(0, UpdateManager.compareVersions("v1.4.0-beta", "1.4"));
        assertEquals(0, UpdateManager.compareVersions("beta", "0.0.0"));
        // majorOf is expected to accept an upper-case V and return the first number.
        assertEquals(14, UpdateManager.majorOf("V14.2"));
    }
}
