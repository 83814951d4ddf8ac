/*
 * Checks a hub's version.json for a newer release of this app, decides whether the update is
 * optional or mandatory, and then downloads and installs the package. check() fetches and compares
 * versions on a background thread, then posts showUpdateDialog() to the UI thread. That dialog's
 * Update Now button either reuses a cached APK or calls downloadAndInstall(), which validates the
 * file with installBlocker() before launchInstaller() hands it to the system installer. The fields
 * gateActive, gateHubUrl and visibleDialog are shared across these steps so that enforceGate() can
 * bring a mandatory dialog back. Dismissed optional versions are remembered in the
 * SharedPreferences passed in.
 */
package com.aldefen.classroom;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * In-app updater + mandatory version gate for the AldeFen shells.
 *
 * Reads {hub}/downloads/version.json:
 *   "version"      latest release
 *   "minVersion"   oldest version still allowed to run
 *   "security"     true = the latest release is an important security fix
 *   "apps"         optional per-app download routes, keyed by app key
 *   "appVersions"  optional per-app {"versionName": ...}, keyed by app key
 *
 * SEMANTICS
 *   • latest > current                       → prompt to update.
 *   • and (current < minVersion, or the latest has a higher major version,
 *     or "security" is true)                 → the update is mandatory.
 *   • Otherwise optional: "Later" dismisses it, and the same version is not
 *     prompted for again on automatic checks.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    /**
     * Preferences key holding the version string of the last optional update the user dismissed
     * with Later; it is removed whenever Update Now is tapped.
     */
    private static final String KEY_PROMPTED_VERSION = "update_prompted_version";

    /** Adds authentication to a download request. */
    public interface AuthProvider {
        /**
         * Receives each connection before it is sent, but connectWithRedirects calls it only for
         * hops on the same protocol, host and port as the first URL, and the version.json request
         * passes no provider at all.
         */
        void apply(HttpURLConnection conn);
    }

    private final Activity activity;
    private final SharedPreferences prefs;
    private final String appKey;
    private final String defaultApkRoute;
    private final String currentVersion;
    private final AuthProvider authProvider;

    /**
     * The update dialog most recently shown; used to avoid stacking dialogs and to tell whether a
     * mandatory gate is still on screen.
     */
    private AlertDialog visibleDialog;
    /**
     * Set from the incompatible flag each time an update dialog is shown, and cleared when a check
     * finds no newer version.
     */
    private boolean gateActive = false;
    /**
     * Hub URL of the last dialog shown, kept so enforceGate() can repeat the check without the
     * caller passing it again.
     */
    private String gateHubUrl = null;

    /**
     * appKey selects entries in the "apps" and "appVersions" objects, defaultApkRoute is used when
     * no per-app route exists, and currentVersion is what every comparison is made against.
     */
    public UpdateManager(Activity activity, SharedPreferences prefs,
                         String appKey, String defaultApkRoute,
                         String currentVersion, AuthProvider authProvider) {
        this.activity = activity;
        this.prefs = prefs;
        this.appKey = appKey;
        this.defaultApkRoute = defaultApkRoute;
        this.currentVersion = currentVersion;
        this.authProvider = authProvider;
    }

    /** True while a mandatory-update dialog is (or must be) on screen. */
    public boolean isGateActive() {
        return gateActive;
    }

    /** Re-shows the mandatory dialog if it is no longer on screen. */
    public void enforceGate() {
        // Nothing to enforce before a mandatory dialog has been shown once, since gateHubUrl is
        // still null until then.
        if (!gateActive || gateHubUrl == null) return;
        // While the gate dialog is still showing, no fresh network check is needed.
        if (visibleDialog != null && visibleDialog.isShowing()) return;
        // Re-resolve in background; check() will re-show a mandatory
        // dialog as long as the gate condition still holds.
        check(gateHubUrl, false);
    }

    /**
     * Fetches version.json on a new thread and never blocks the caller; showErrors marks a
     * user-initiated check, which toasts the outcome and bypasses the Later suppression. A null or
     * empty hub URL returns silently, even with showErrors.
     */
    public void check(String hubUrl, boolean showErrors) {
        if (hubUrl == null || hubUrl.isEmpty()) return;

        new Thread(() -> {
            try {
                HttpURLConnection conn = connectWithRedirects(
                        hubUrl + "/downloads/version.json", null, 10_000, 10_000);
                int code = conn.getResponseCode();
                // Any non-200 status, including a redirect that connectWithRedirects left
                // unresolved, goes to the catch below.
                if (code != 200) throw new Exception("HTTP " + code);

                JSONObject info = new JSONObject(
                        readStream(conn.getInputStream()));

                String latest = info.optString("version", "").trim();
                if (latest.isEmpty()) throw new Exception("no version field");

                // A missing minVersion parses as 0.0.0, so the minimum alone never forces an
                // update.
                String minVersion = info.optString("minVersion", "0.0.0");
                boolean security = info.optBoolean("security", false);
                String packageUrl = defaultApkRoute;
                JSONObject apps = info.optJSONObject("apps");
                if (apps != null) {
                    String appUrl = apps.optString(appKey, "");
                    if (!appUrl.isEmpty()) packageUrl = appUrl;
                }
                if (!packageUrl.startsWith("http")) {
                    packageUrl = hubUrl + packageUrl;
                }

                // Per-app version (falls back to the hub-wide version).
                String appVersion = latest;
                JSONObject appVersions = info.optJSONObject("appVersions");
                if (appVersions != null) {
                    JSONObject appInfo = appVersions.optJSONObject(appKey);
                    if (appInfo != null) {
                        String v = appInfo.optString("versionName", "").trim();
                        if (!v.isEmpty()) appVersion = v;
                    }
                }

                // Example: current "1.9.3" and appVersion "2.0.0" give newer true, and since major
                // 2 > 1 the update is also incompatible, whatever minVersion says; incompatible
                // only matters once newer is true.
                boolean newer = compareVersions(currentVersion, appVersion) < 0;
                boolean incompatible =
                        compareVersions(currentVersion, minVersion) < 0
                        // A newer major release forces the update.
                        || majorOf(appVersion) > majorOf(currentVersion)
                        || security;

                // Also covers a current version above the published one; clearing gateActive here
                // is what lifts a mandatory gate once the app has caught up.
                if (!newer) {
                    gateActive = false;
                    if (showErrors) toast("You're on the latest version (v"
                            + currentVersion + ").");
                    return;
                }

                // Optional update the user already dismissed for this exact
                // version: don't nag again (auto-check only).
                if (!incompatible && !showErrors
                        && appVersion.equals(prefs.getString(
                                KEY_PROMPTED_VERSION, ""))) return;

                // Final copies are needed because the UI-thread lambda can only capture
                // effectively final values, and packageUrl and appVersion are reassigned above.
                final String finalUrl = packageUrl;
                final String finalVersion = appVersion;
                activity.runOnUiThread(() -> showUpdateDialog(
                        hubUrl, finalUrl, finalVersion,
                        incompatible, security));
            } catch (Exception e) {
                // Network, HTTP and JSON errors all end here; an automatic check fails with only
                // this log line.
                Log.w(TAG, "Update check failed: " + e.getMessage());
                if (showErrors) {
                    toast("Could not check for updates: " + e.getMessage());
                }
            }
        }).start();
    }

    private void showUpdateDialog(String hubUrl, String apkUrl, String version,
                                  boolean incompatible, boolean security) {
        // Runs on the UI thread, and the activity may have finished while the check was on the
        // network.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // A repeated check replaces the earlier dialog instead of stacking a second one on top.
        if (visibleDialog != null && visibleDialog.isShowing()) {
            visibleDialog.dismiss();
        }
        // Only a mandatory dialog turns the gate on; showing an optional one turns it off.
        gateActive = incompatible;
        gateHubUrl = hubUrl;

        String reason;
        // Security wording wins when both flags hold; the major-release wording also covers the
        // below-minVersion case.
        if (incompatible && security) {
            reason = "AldeFen v" + version + " contains an important "
                    + "security fix. For your safety, this version of the app "
                    + "(v" + currentVersion + ") can't be used until it is "
                    + "updated.";
        } else if (incompatible) {
            reason = "AldeFen v" + version + " is a major release. This "
                    + "app version (v" + currentVersion + ") is no longer "
                    + "compatible and must be updated to continue.";
        } else {
            reason = "AldeFen v" + version + " is available (you have v"
                    + currentVersion + "). Update now to get the latest "
                    + "features and fixes.";
        }

        // The null listener still creates the button so it can be fetched after show(); a
        // mandatory dialog cannot be closed with Back.
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(incompatible ? "Update required" : "Update available")
                .setMessage(reason)
                .setCancelable(!incompatible)
                .setPositiveButton("Update Now", null); // wired after create
        // Only optional updates offer Later, so a mandatory dialog has no button that closes it.
        if (!incompatible) {
            b.setNegativeButton("Later", (dialog, which) -> {
                // Remember the dismissal per-version so the same update
                // prompt is not shown again on every launch.
                prefs.edit().putString(KEY_PROMPTED_VERSION, version).apply();
                dialog.dismiss();
            });
        }
        final AlertDialog dialog = b.create();
        // Matches setCancelable: an outside tap closes only an optional dialog.
        dialog.setCanceledOnTouchOutside(!incompatible);
        dialog.show();
        visibleDialog = dialog;

        // Override the positive button AFTER show so tapping it does NOT
        // dismiss the dialog automatically: a mandatory gate stays up.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // A fresh explicit attempt always clears the per-version
                    // suppression, so the prompt can never get stuck.
                    prefs.edit().remove(KEY_PROMPTED_VERSION).apply();
                    // An optional dialog closes here; a mandatory one stays under the download
                    // progress dialog, so enforceGate() later finds it still showing.
                    if (!incompatible) dialog.dismiss();
                    // Same path that downloadAndInstall writes to, so a previous download can be
                    // reused, for example after the user comes back from granting install
                    // permission.
                    File apk = new File(new File(activity.getCacheDir(),
                            "updates"), "uplay-update.apk");
                    // Skip the download only if the APK cached from a
                    // previous attempt already passes every install pre-check.
                    if (apk.exists() && apk.length() >= 100 * 1024
                            && installBlocker(apk) == null) {
                        launchInstaller(apk);
                    } else {
                        downloadAndInstall(apkUrl, incompatible);
                    }
                });
    }

    /**
     * Shows a non-cancellable progress dialog on the calling UI thread, then downloads on a new
     * thread; incompatible is carried only so a failure opens the matching kind of error dialog.
     */
    private void downloadAndInstall(String apkUrl, boolean incompatible) {
        // Progress UI
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels; at density 2.0 this gives 48 px at the sides and 24 px at the top.
        int pad = Math.round(24 * activity.getResources()
                .getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        TextView status = new TextView(activity);
        status.setText("Contacting server...");
        ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        bar.setMax(100);
        box.addView(status);
        box.addView(bar);

        AlertDialog progress = new AlertDialog.Builder(activity)
                .setTitle("Downloading update")
                .setView(box)
                .setCancelable(false)
                .create();
        progress.show();

        new Thread(() -> {
            try {
                HttpURLConnection conn = connectWithRedirects(
                        apkUrl, authProvider, 15_000, 120_000);
                int code = conn.getResponseCode();
                if (code == 401) throw new Exception("Please sign in first, "
                        + "then run the update again.");
                if (code == 403 || code == 404) {
                    // Surface the server's JSON error when it sends one.
                    String serverError = serverError(conn);
                    throw new Exception(serverError != null
                            ? serverError
                            : "Download refused (HTTP " + code + ")");
                }
                if (code != 200) throw new Exception("Download failed (HTTP "
                        + code + ")");

                // This is -1 when the server sends no length, and the bar then stays indeterminate
                // for the whole download.
                long total = conn.getContentLength();
                File dir = new File(activity.getCacheDir(), "updates");
                dir.mkdirs();
                File out = new File(dir, "uplay-update.apk");
                // Removes an earlier APK first so a failed download never leaves old bytes under
                // the cached name.
                if (out.exists()) out.delete();

                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n);
                        done += n;
                        if (total > 0) {
                            // Example: 5 MiB done of 20 MiB gives 25 and the label "25%  (5.0 /
                            // 20.0 MB)"; pct and label are new per chunk, so each posted runnable
                            // keeps its own values.
                            int pct = (int) (done * 100 / total);
                            String label = String.format(Locale.US,
                                    "%d%%  (%.1f / %.1f MB)", pct,
                                    done / 1048576.0, total / 1048576.0);
                            // One UI update is posted for each chunk of up to 8 KiB.
                            activity.runOnUiThread(() -> {
                                bar.setIndeterminate(false);
                                bar.setProgress(pct);
                                status.setText(label);
                            });
                        }
                    }
                }
                // Reject small downloads (such as an error page) before
                // handing them to the installer.
                if (out.length() < 100 * 1024) {
                    throw new Exception("The downloaded file is not a valid "
                            + "app package.");
                }
                // Package-name, downgrade and signer problems are reported here with a readable
                // message instead of by the installer.
                String blocker = installBlocker(out);
                if (blocker != null) {
                    throw new Exception(blocker);
                }
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    launchInstaller(out);
                });
            } catch (Exception e) {
                // Every failure, including the size and preflight checks thrown above, ends in the
                // error dialog with the exception message as its text.
                Log.e(TAG, "Update download failed", e);
                activity.runOnUiThread(() -> {
                    progress.dismiss();
                    showDownloadError(apkUrl, incompatible, e.getMessage());
                });
            }
        }).start();
    }

    /** After a download failure: allow a retry; for a mandatory update,
     *  going back re-shows the gate. */
    private void showDownloadError(String apkUrl, boolean incompatible,
                                   String message) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("Update failed")
                .setMessage(message == null ? "Unknown error." : message)
                .setCancelable(!incompatible)
                .setPositiveButton("Retry", (dialog, which) ->
                        downloadAndInstall(apkUrl, incompatible));
        b.setNegativeButton(incompatible ? "Back" : "Cancel",
                (dialog, which) -> {
                    dialog.dismiss();
                    // For a mandatory update, enforceGate() re-runs the check only if the gate
                    // dialog is no longer showing.
                    if (incompatible) enforceGate();
                });
        AlertDialog dlg = b.create();
        dlg.setCanceledOnTouchOutside(!incompatible);
        dlg.show();
    }

    /**
     * Called on the UI thread. When install permission is missing it shows a settings prompt and
     * returns without installing, so the user must tap Update Now again afterwards.
     */
    private void launchInstaller(File apk) {
        try {
            // API 26+: the user must allow installs from this app first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!activity.getPackageManager()
                        .canRequestPackageInstalls()) {
                    activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                            .setTitle("Permission required")
                            .setMessage("To install the update, please allow "
                                    + "AldeFen to install unknown apps in "
                                    + "System Settings.")
                            .setPositiveButton("Open Settings", (d, w) -> {
                                try {
                                    Intent i = new Intent(
                                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                    i.setData(Uri.parse(
                                            "package:" + activity.getPackageName()));
                                    activity.startActivity(i);
                                } catch (Exception e) {
                                    Log.e(TAG, "Could not open unknown sources settings", e);
                                    toast("Could not open settings: " + e.getMessage());
                                }
                            })
                            .setNegativeButton("Cancel", null).show());
                    return;
                }
            }
            // The authority must match a FileProvider declared in the manifest; otherwise
            // getUriForFile throws and the catch below shows a toast.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Grant read access to every activity that can handle the
            // install intent.
            for (ResolveInfo ri : activity.getPackageManager()
                    .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(ri.activityInfo.packageName,
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Installer launch failed", e);
            toast("Could not open the installer: " + e.getMessage());
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    /** GET with manual redirect following, so the auth provider is applied
     *  on every hop that stays on the origin of the first request — bounded
     *  at 5 requests. */
    private static HttpURLConnection connectWithRedirects(
            String url, AuthProvider authProvider,
            int connectTimeout, int readTimeout) throws Exception {
        HttpURLConnection conn = null;
        // Fixed to the first URL, so every later hop is compared with where the request started,
        // not with the previous hop.
        URL origin = new URL(url);
        // At most 5 requests; when the limit is reached, the last connection is returned as it
        // stands.
        for (int hop = 0; hop < 5; hop++) {
            URL target = new URL(url);
            conn = (HttpURLConnection) target.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setInstanceFollowRedirects(false);
            // Prefer the binary package, but allow JSON so the same request
            // can surface an authorization/release error.
            conn.setRequestProperty("Accept",
                    "application/json, application/vnd.android.package-archive, */*");
            if (authProvider != null && sameOrigin(origin, target)) {
                authProvider.apply(conn);
            }

            // Sends the request; the caller's own getResponseCode() later returns this same cached
            // code.
            int code = conn.getResponseCode();
            if (code != 301 && code != 302 && code != 303
                    && code != 307 && code != 308) {
                break;
            }
            String loc = conn.getHeaderField("Location");
            // A redirect without a Location header is returned as is, and callers then treat its
            // status as an error.
            if (loc == null || loc.isEmpty()) break;
            url = new URL(new URL(url), loc).toString();
            conn.disconnect();
        }
        return conn;
    }

    private static boolean sameOrigin(URL a, URL b) {
        int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && a.getHost().equalsIgnoreCase(b.getHost())
                && portA == portB;
    }

    /**
     * Posts to the UI thread so that the background threads above can call it.
     */
    private void toast(String msg) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }

    /**
     * Returns the "error" field of a JSON error body, or null when the body is missing, empty, not
     * JSON or has no such field, so the caller falls back to its generic message.
     */
    private static String serverError(HttpURLConnection conn) {
        try {
            String body = readStream(conn.getErrorStream());
            if (body == null || body.isEmpty()) return null;
            String error = new JSONObject(body).optString("error", "");
            return error.isEmpty() ? null : error;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null stream gives "". Lines are joined without separators, which keeps JSON parseable but
     * drops line breaks. Decoding uses the default charset.
     */
    private static String readStream(InputStream is) throws Exception {
        if (is == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    /** Runs the installer's checks (package name, version code, signer) in
     * advance. Returns a message explaining why the install would fail, or
     * null when the APK can be handed off. */
    private String installBlocker(File apk) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo incoming;
            PackageInfo installed;
            // From P on, GET_SIGNATURES is replaced by GET_SIGNING_CERTIFICATES; both PackageInfo
            // objects use the same flag so extractSignatures reads them the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                incoming = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                installed = pm.getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo oldIncoming = pm.getPackageArchiveInfo(
                        apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                @SuppressWarnings("deprecation")
                PackageInfo oldInstalled = pm.getPackageInfo(
                        activity.getPackageName(), PackageManager.GET_SIGNATURES);
                incoming = oldIncoming;
                installed = oldInstalled;
            }
            // getPackageArchiveInfo gives null when the file cannot be parsed as a package.
            if (incoming == null) {
                return "The downloaded file is not a valid Android app package. The new release may still be publishing \u2014 try again in a few minutes.";
            }
            if (!activity.getPackageName().equals(incoming.packageName)) {
                return "The server sent a different app (" + incoming.packageName
                        + "). Report this to your hub administrator.";
            }
            // Only a newer build can be installed over the current one.
            long incomingCode = versionCodeOf(incoming);
            long installedCode = versionCodeOf(installed);
            // A code of -1 from versionCodeOf skips both checks. Example: incoming 41 against
            // installed 42 gives the downgrade message, 42 against 42 gives the same-build
            // message, and 43 passes.
            if (incomingCode > 0 && installedCode > 0) {
                if (incomingCode < installedCode) {
                    return "The server is offering an OLDER build (v"
                            + incoming.versionName + ", build " + incomingCode
                            + ") than the one installed (v" + currentVersion
                            + ", build " + installedCode + "). "
                            + "Android refuses downgrades \u2014 the hub needs to republish the app.";
                }
                if (incomingCode == installedCode) {
                    return "You already have this exact build (v" + currentVersion
                            + "). The new release may still be publishing \u2014 try again later.";
                }
            }
            byte[][] incomingSigs = extractSignatures(incoming);
            byte[][] installedSigs = extractSignatures(installed);
            // When either side yields no signatures, the signer check is skipped instead of
            // blocking.
            if (incomingSigs != null && installedSigs != null
                    && !signaturesMatch(incomingSigs, installedSigs)) {
                return "This update is signed with a DIFFERENT key than your installed copy, so Android will refuse to install it over the top. Uninstall the app, then install the fresh download. Warning: uninstalling can remove data stored only on this device \u2014 back up / export first if this device runs your school server.";
            }
            return null;
        } catch (Exception e) {
            // A failed preflight must not block the installer itself.
            Log.w(TAG, "Install preflight skipped: " + e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static long versionCodeOf(PackageInfo info) {
        // -1 marks an unknown code, which the > 0 guard in installBlocker ignores.
        if (info == null) return -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    private static byte[][] extractSignatures(PackageInfo info) {
        try {
            Signature[] sigs = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && info.signingInfo != null) {
                // With several signers the content signers are used. With one signer the
                // certificate history is used, which also lists earlier rotated keys, so a single
                // shared key anywhere in that lineage counts as a match.
                sigs = info.signingInfo.hasMultipleSigners()
                        ? info.signingInfo.getApkContentsSigners()
                        : info.signingInfo.getSigningCertificateHistory();
            }
            // Falls back to the legacy signatures field before P, or when signingInfo gives
            // nothing.
            if (sigs == null || sigs.length == 0) sigs = info.signatures;
            if (sigs == null || sigs.length == 0) return null;
            byte[][] out = new byte[sigs.length][];
            for (int i = 0; i < sigs.length; i++) {
                out[i] = sigs[i].toByteArray();
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * True when any certificate in a equals any in b; an empty a or b gives false.
     */
    private static boolean signaturesMatch(byte[][] a, byte[][] b) {
        for (byte[] x : a) {
            for (byte[] y : b) {
                if (Arrays.equals(x, y)) return true;
            }
        }
        return false;
    }

    /** Compares dotted version strings ("1.4.0" vs "1.3.2"): -1 / 0 / 1. */
    static int compareVersions(String a, String b) {
        int[] pa = parseParts(a), pb = parseParts(b);
        for (int i = 0; i < 3; i++) {
            // Parts compare as numbers, so "1.10.0" against "1.9.0" gives 10 > 9 and a positive
            // result.
            if (pa[i] != pb[i]) return Integer.compare(pa[i], pb[i]);
        }
        return 0;
    }

    /**
     * The major part of v, or 0 when v has no leading number.
     */
    static int majorOf(String v) {
        return parseParts(v)[0];
    }

    /**
     * Never returns null; unparseable input yields {0, 0, 0}.
     */
    private static int[] parseParts(String v) {
        int[] parts = new int[]{0, 0, 0};
        if (v == null) return parts;
        v = v.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int i = 0;
        StringBuilder cur = new StringBuilder();
        // Keeps only the leading run of digits and dots, so "v1.4.0-beta" becomes "1.4.0" and
        // "beta" becomes "", which gives all zeros.
        while (i < v.length() && (Character.isDigit(v.charAt(i))
                || v.charAt(i) == '.')) {
            cur.append(v.charAt(i++));
        }
        String[] pieces = cur.toString().split("\\.");
        for (int p = 0; p < 3 && p < pieces.length; p++) {
            try {
                // Empty pieces from doubled dots count as 0, so "1..2" gives {1, 0, 2}.
                parts[p] = pieces[p].isEmpty() ? 0 : Integer.parseInt(pieces[p]);
            } catch (NumberFormatException ignored) {
                // Out-of-range number: the part stays 0.
            }
        }
        return parts;
    }
}
