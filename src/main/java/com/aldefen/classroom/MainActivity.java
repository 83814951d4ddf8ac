/*
 * Runs the control screen for a Node.js classroom server that is embedded in the app process and
 * listens on localhost port 3000. onCreate binds the views and opens encrypted preferences,
 * falling back to plain ones. It then wires every button and either shows the activation form or
 * starts the server right away. Most actions make one HTTP call to the local server on a new
 * background thread and post the result back with runOnUiThread. Static flags shared across the
 * process record four things: whether node was launched, whether a start is in progress, whether
 * the server passed its health check, and whether the runtime has exited. Because the native
 * runtime starts only once per process, server updates, factory resets and runtime death all end
 * in restartAppProcess. Files in the app's data folder (service token, setup code, reset code,
 * crash log, developer key) carry information between this activity and the server.
 */
package com.aldefen.classroom;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * One name serves both the encrypted preferences file and the plain fallback opened in
     * onCreate, so the keys below resolve in whichever store was actually created.
     */
    private static final String PREFS_FILE = "secure_prefs";
    /**
     * KEY_ACTIVATED decides in onCreate whether the activation form is shown. Three paths set it:
     * a successful activation, the trial button, and syncLicenseFromServer, which copies the
     * server's /api/health answer over it.
     */
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_DEV_PUBLIC_KEY = "dev_public_key";
    private static final String KEY_LICENSE_KEY = "license_key";
    /**
     * The trial button sets this true and a successful activation sets it false.
     * syncLicenseFromServer stores the inverse of the server's activated flag here, and a factory
     * reset removes it.
     */
    private static final String KEY_TRIAL_MODE = "trial_mode";
    /**
     * Every write to this key in this class goes through normalizeHubUrl first, so the stored
     * value is either an https URL with no trailing slash or DEFAULT_HUB_URL.
     */
    private static final String KEY_HUB_URL = "hub_url";
    /**
     * Holds the registration token read from a scanned credentials QR code. buildSetupAssistantUrl
     * passes it to the setup page, URL-encoded, as the hubToken parameter.
     */
    private static final String KEY_HUB_REGISTER_TOKEN = "hub_register_token";
    /**
     * getManagementToken uses this saved value only when data/service_token.txt is missing, empty
     * or unreadable.
     */
    private static final String KEY_AI_TOKEN = "ai_token";

    /**
     * normalizeHubUrl returns this for empty, non-https, local-host or unparsable input, and every
     * read of KEY_HUB_URL uses it as the default when nothing is saved.
     */
    private static final String DEFAULT_HUB_URL = "https://classroom-hub.example";
    /**
     * Fills the activation form and dialog when no developer key has been saved, and is written to
     * data/dev_public_key.txt before node starts in that case.
     */
    private static final String DEFAULT_DEV_PUBLIC_KEY = "MCowBQYDK2VwAyEAFztQvtgcQYc_1IZ-eLIkIy6rWY6Iwuaz8eAaaxaKbOU";

    /**
     * Set once per process when the node thread is launched. After that, startNodeServerIfNeeded
     * writes data/restart.signal instead of calling the native start again.
     */
    private static boolean _startedNodeAlready = false;
    /**
     * Becomes true after /api/health answers 200 or after a successful activation. Cleared by
     * stopNodeServer and when the node thread returns. It is static, so a recreated activity sees
     * the same value.
     */
    private static boolean _serverRunning = false;
    /**
     * startServerAndLoadUI checks this together with _serverRunning under the class lock, so
     * repeated taps cannot start two health-wait loops. The background thread clears it when its
     * 30-try wait ends.
     */
    private static boolean _serverStartInProgress = false;

    /**
     * Set when the node runtime thread has exited. nodejs-mobile cannot re-enter
     * a node::Start() that has already terminated in the same process, so a
     * crashed/stopped server can only be recovered by restarting the app. Every
     * server-launch path must consult this flag before re-invoking the runtime.
     */
    private static volatile boolean _nodeRuntimeExited = false;

    /** Request codes for the in-app QR activation scanner and camera permission. */
    private static final int REQUEST_ACTIVATION_QR = 81;
    /**
     * REQUEST_CAMERA is the only request code that onRequestPermissionsResult acts on, and
     * REQUEST_ACTIVATION_QR is the only one onActivityResult accepts.
     */
    private static final int REQUEST_CAMERA = 82;

    /** Set across the CAMERA permission round trip so onRequestPermissionsResult
     *  knows to launch the scanner (the user tapped "Scan QR" before granting). */
    private boolean mOpenScannerAfterPermission;

    // View References
    private Chip mChipServerStatus;
    /**
     * TabLayout positions 0 to 3 map, in order, to the server, sync, AI and settings scroll views;
     * switchTab toggles them.
     */
    private TabLayout mTabLayout;
    private ScrollView mTabServerLayout, mTabSyncLayout, mTabAiLayout, mTabSettingsLayout;
    /**
     * Full-screen activation form. It is visible while no activation is saved and hidden by a
     * successful activation, the trial button, or a server report of activated.
     */
    private ScrollView mActivationLayout;

    /**
     * A shared status line and spinner. Server start and stop, license activation and factory
     * reset all write their progress here.
     */
    private TextView mLoadingStatus;
    private ProgressBar mLoadingSpinner;

    // Server card
    private TextView mTvConnectionUrl;
    private Button mBtnToggleServer, mBtnRestartServer;
    private Button mBtnLaunchTeacherBrowser, mBtnLaunchStudentBrowser, mBtnLaunchTeacherHubBrowser, mBtnLaunchParentPortalBrowser, mBtnHotspotConfig;

    // Setup code / recovery
    private MaterialCardView mSetupCodeBanner;
    private TextView mTvSetupCodeBannerCode, mTvSetupCodeStatus;
    private Button mBtnCopySetupCode, mBtnOpenSetupWizard, mBtnViewBackupKeys, mBtnShowResetCode;

    // Sync card
    private TextView mTvHubSyncStatus, mTvSyncLog;
    private Button mBtnTriggerSync;
    private ProgressBar mSyncProgressBar;

    private LinearLayout mHubAdvancedSection;
    private EditText mEtHubUrl;
    private Button mBtnSaveHubUrl;
    private TextView mTvHubAdvancedToggle;

    // AI card
    private TextView mTvAiDiagnosticsStatus, mTvAiResponse;
    private Button mBtnRunAiDiagnostic;
    private EditText mEtAiPrompt;
    private Button mBtnSendAiPrompt;

    // Settings -> Device
    private TextView mTvDeviceCpu, mTvDeviceRam, mTvDeviceStorage, mTvDeviceModel, mTvDeviceAndroid;
    private Button mBtnRefreshDeviceInfo;

    // Settings -> Local AI Models
    private TextView mTvModelGemmaStatus, mTvModelLitertlmStatus, mTvModelMediapipeStatus, mTvModelLookupStatus;
    private Button mBtnModelGemmaDownload, mBtnModelLitertlmDownload, mBtnModelMediapipeDownload, mBtnModelLookupDownload;
    private Button mBtnDownloadAllModels;
    /**
     * These model progress views are shared by single installs, the batch install and the polling
     * loop; whichever runs last sets the text.
     */
    private LinearLayout mModelProgressLayout;
    private ProgressBar mModelProgressBar;
    private TextView mTvModelProgressStatus;

    // Settings -> App Update
    private TextView mTvLocalVersion;
    /**
     * Server-code updates use mBtnCheckUpdates and the progress views below. App-package updates
     * use mBtnCheckAppUpdates through the UpdateManager.
     */
    private Button mBtnCheckUpdates;
    private Button mBtnCheckAppUpdates;
    private LinearLayout mUpdateProgressLayout;
    private TextView mTvUpdateProgressStatus;
    private ProgressBar mUpdateProgressBar;

    // Settings -> Diagnostics
    private Button mBtnViewLogs;
    private TextView mTvServerLogs;

    // Settings -> License
    private Button mBtnDeactivateLicense;
    private Button mBtnActivateLicense;
    private TextView mTvLicenseStatus;

    // Activation layout
    private EditText mEtDevPublicKey, mEtLicenseKey;
    private Button mBtnActivate;
    private Button mBtnScanCredentialsQr;
    private Button mBtnTryTrial;
    private TextView mTvActivationError;

    // Network settings
    private Button mBtnHotspotSettings;

    // Update Manager
    private UpdateManager mUpdateManager;

    // Secure storage
    private SharedPreferences mSecurePrefs;

    static {
        // The static initializer loads the JNI libraries when the class is first loaded, so the
        // native startNodeWithArguments at the end of the class is bound before any instance can
        // call it.
        System.loadLibrary("native-lib");
        System.loadLibrary("node");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Apply the app theme before any widget/theme-attr is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // All findViewById calls below depend on this layout being set first; any id missing from
        // it would yield a null field.
        setContentView(R.layout.activity_main);

        // 1. Bind views
        mChipServerStatus = findViewById(R.id.chip_server_status);
        mTabLayout = findViewById(R.id.tab_layout);
        mTabServerLayout = findViewById(R.id.tab_server_layout);
        mTabSyncLayout = findViewById(R.id.tab_sync_layout);
        mTabAiLayout = findViewById(R.id.tab_ai_layout);
        mTabSettingsLayout = findViewById(R.id.tab_settings_layout);

        mLoadingStatus = findViewById(R.id.loading_status);
        mLoadingSpinner = findViewById(R.id.loading_spinner);

        mTvConnectionUrl = findViewById(R.id.tv_connection_url);
        mBtnToggleServer = findViewById(R.id.btn_toggle_server);
        mBtnRestartServer = findViewById(R.id.btn_restart_server);
        mBtnLaunchTeacherBrowser = findViewById(R.id.btn_launch_teacher_browser);
        mBtnLaunchStudentBrowser = findViewById(R.id.btn_launch_student_browser);
        mBtnLaunchTeacherHubBrowser = findViewById(R.id.btn_launch_teacher_hub_browser);
        mBtnLaunchParentPortalBrowser = findViewById(R.id.btn_launch_parent_portal_browser);
        mBtnHotspotConfig = findViewById(R.id.btn_hotspot_config);

        mSetupCodeBanner = findViewById(R.id.setup_code_banner);
        mTvSetupCodeBannerCode = findViewById(R.id.tv_setup_code_banner_code);
        mBtnCopySetupCode = findViewById(R.id.btn_copy_setup_code);
        mBtnOpenSetupWizard = findViewById(R.id.btn_open_setup_wizard);
        mTvSetupCodeStatus = findViewById(R.id.tv_setup_code_status);
        mBtnViewBackupKeys = findViewById(R.id.btn_view_backup_keys);
        mBtnShowResetCode = findViewById(R.id.btn_show_reset_code);

        mTvHubSyncStatus = findViewById(R.id.tv_hub_sync_status);
        mBtnTriggerSync = findViewById(R.id.btn_trigger_sync);
        mSyncProgressBar = findViewById(R.id.sync_progress_bar);
        mTvSyncLog = findViewById(R.id.tv_sync_log);
        mEtHubUrl = findViewById(R.id.et_hub_url);
        mBtnSaveHubUrl = findViewById(R.id.btn_save_hub_url);
        mTvHubAdvancedToggle = findViewById(R.id.tv_hub_advanced_toggle);
        mHubAdvancedSection = findViewById(R.id.hub_advanced_section);

        mTvAiDiagnosticsStatus = findViewById(R.id.tv_ai_diagnostics_status);
        mBtnRunAiDiagnostic = findViewById(R.id.btn_run_ai_diagnostic);
        mEtAiPrompt = findViewById(R.id.et_ai_prompt);
        mBtnSendAiPrompt = findViewById(R.id.btn_send_ai_prompt);
        mTvAiResponse = findViewById(R.id.tv_ai_response);

        mTvDeviceCpu = findViewById(R.id.tv_device_cpu);
        mTvDeviceRam = findViewById(R.id.tv_device_ram);
        mTvDeviceStorage = findViewById(R.id.tv_device_storage);
        mTvDeviceModel = findViewById(R.id.tv_device_model);
        mTvDeviceAndroid = findViewById(R.id.tv_device_android);
        mBtnRefreshDeviceInfo = findViewById(R.id.btn_refresh_device_info);

        mTvModelGemmaStatus = findViewById(R.id.tv_model_gemma_status);
        mBtnModelGemmaDownload = findViewById(R.id.btn_model_gemma_download);
        mTvModelLitertlmStatus = findViewById(R.id.tv_model_litertlm_status);
        mBtnModelLitertlmDownload = findViewById(R.id.btn_model_litertlm_download);
        mTvModelMediapipeStatus = findViewById(R.id.tv_model_mediapipe_status);
        mBtnModelMediapipeDownload = findViewById(R.id.btn_model_mediapipe_download);
        mTvModelLookupStatus = findViewById(R.id.tv_model_lookup_status);
        mBtnModelLookupDownload = findViewById(R.id.btn_model_lookup_download);
        mBtnDownloadAllModels = findViewById(R.id.btn_download_all_models);
        mModelProgressLayout = findViewById(R.id.model_progress_layout);
        mModelProgressBar = findViewById(R.id.model_progress_bar);
        mTvModelProgressStatus = findViewById(R.id.tv_model_progress_status);

        mTvLocalVersion = findViewById(R.id.tv_local_version);
        mBtnCheckUpdates = findViewById(R.id.btn_check_updates);
        mBtnCheckAppUpdates = findViewById(R.id.btn_check_app_updates);
        mUpdateProgressLayout = findViewById(R.id.update_progress_layout);
        mTvUpdateProgressStatus = findViewById(R.id.tv_update_progress_status);
        mUpdateProgressBar = findViewById(R.id.update_progress_bar);

        mBtnViewLogs = findViewById(R.id.btn_view_logs);
        mTvServerLogs = findViewById(R.id.tv_server_logs);

        mBtnDeactivateLicense = findViewById(R.id.btn_deactivate_license);
        mBtnActivateLicense = findViewById(R.id.btn_activate_license);
        mTvLicenseStatus = findViewById(R.id.tv_license_status);

        mActivationLayout = findViewById(R.id.activation_layout);
        mEtDevPublicKey = findViewById(R.id.et_dev_public_key);
        mEtLicenseKey = findViewById(R.id.et_license_key);
        mBtnActivate = findViewById(R.id.btn_activate);
        mBtnScanCredentialsQr = findViewById(R.id.btn_scan_credentials_qr);
        mBtnTryTrial = findViewById(R.id.btn_try_trial);
        mTvActivationError = findViewById(R.id.tv_activation_error);

        mBtnHotspotSettings = findViewById(R.id.btn_hotspot_settings);

        // 2. Initialize Secure Preferences
        try {
            // An AES-256-GCM master key protects the preference file, with keys encrypted by
            // AES-256-SIV and values by AES-256-GCM. Any exception here is logged, and the app
            // continues with plain private preferences under the same file name.
            MasterKey masterKey = new MasterKey.Builder(this)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            mSecurePrefs = EncryptedSharedPreferences.create(
                    this,
                    PREFS_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.e(TAG, "Falling back to standard prefs", e);
            mSecurePrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        }

        // Normalize any saved Hub URL (e.g. plain http), persist it, then load it.
        String backendUrl = normalizeHubUrl(mSecurePrefs.getString(KEY_HUB_URL, DEFAULT_HUB_URL));
        // The normalized value is written back so the edit box and later readers all start from
        // the same URL. This matters when the saved one was rejected and replaced by the default.
        mSecurePrefs.edit().putString(KEY_HUB_URL, backendUrl).apply();
        mEtHubUrl.setText(backendUrl);

        // 3. Tab Switch logic
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position goes straight to switchTab. Unselect and reselect events do
                // nothing.
                switchTab(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // 4. Wire Listeners
        mBtnToggleServer.setOnClickListener(v -> {
            // Taps during a start get a toast and are ignored. Otherwise the static running flag
            // decides between stopping and starting.
            if (_serverStartInProgress) {
                Toast.makeText(this, "Server is already starting...", Toast.LENGTH_SHORT).show();
                return;
            }
            if (_serverRunning) {
                stopNodeServer();
            } else {
                startServerAndLoadUI();
            }
        });

        // A running server is shut down first, and the start is delayed 1.5 seconds so the stop
        // thread can clear _serverRunning. Because node is already launched, that start only
        // writes the restart signal file and then polls /api/health.
        mBtnRestartServer.setOnClickListener(v -> {
            if (_serverStartInProgress) {
                Toast.makeText(this, "Server is already starting...", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "Restarting server...", Toast.LENGTH_SHORT).show();
            if (_serverRunning) {
                stopNodeServer();
                new Handler(Looper.getMainLooper()).postDelayed(() -> startServerAndLoadUI(), 1500);
            } else {
                startServerAndLoadUI();
            }
        });

        // Teacher pages open in the in-app WebView through openTeacherPortal, and the student page
        // opens in an external browser. The parent page is built from the saved Hub URL rather
        // than the local server.
        mBtnLaunchTeacherBrowser.setOnClickListener(v -> openTeacherPortal("http://localhost:3000/teacher"));
        mBtnLaunchStudentBrowser.setOnClickListener(v -> openBrowser("http://localhost:3000/play"));
        mBtnLaunchTeacherHubBrowser.setOnClickListener(v -> openTeacherPortal("http://localhost:3000/teacher/hub"));
        mBtnLaunchParentPortalBrowser.setOnClickListener(v -> openBrowser(normalizeHubUrl(mSecurePrefs.getString(KEY_HUB_URL, DEFAULT_HUB_URL)) + "/parent/login"));
        mBtnHotspotConfig.setOnClickListener(v -> openHotspotSettings());

        mBtnHotspotSettings.setOnClickListener(v -> openHotspotSettings());

        // Sync actions. Phones use the compiled-in Hub URL by default; custom
        // endpoints remain available only as a hidden advanced option.
        mBtnTriggerSync.setOnClickListener(v -> performHubSync());
        // Visibility flips between VISIBLE and GONE and the arrow glyph follows it, so the label
        // always matches the section's current state.
        mTvHubAdvancedToggle.setOnClickListener(v -> {
            boolean expanding = mHubAdvancedSection.getVisibility() != View.VISIBLE;
            mHubAdvancedSection.setVisibility(expanding ? View.VISIBLE : View.GONE);
            mTvHubAdvancedToggle.setText((expanding ? "▾" : "▸") + " Advanced — change Hub server");
        });
        // normalizeHubUrl turns empty or rejected input into DEFAULT_HUB_URL, so in those cases
        // the default is what gets saved and written back into the edit box.
        mBtnSaveHubUrl.setOnClickListener(v -> {
            String savedHubUrl = normalizeHubUrl(mEtHubUrl.getText().toString());
            if (!savedHubUrl.isEmpty()) {
                mSecurePrefs.edit().putString(KEY_HUB_URL, savedHubUrl).apply();
                mEtHubUrl.setText(savedHubUrl);
                Toast.makeText(this, "Hub endpoint saved: " + savedHubUrl, Toast.LENGTH_SHORT).show();
                mTvHubSyncStatus.setText("Hub Endpoint: " + savedHubUrl + "\nLast Sync: Ready to sync");
            }
        });

        // AI actions
        mBtnRunAiDiagnostic.setOnClickListener(v -> runAiDiagnostics());
        mBtnSendAiPrompt.setOnClickListener(v -> testAiPrompt());

        // Settings -> Device
        mBtnRefreshDeviceInfo.setOnClickListener(v -> detectDeviceCapabilities());

        // Settings -> Local AI Models
        mBtnModelGemmaDownload.setOnClickListener(v -> triggerModelDownload("gemma-4-E2B-it"));
        mBtnModelLitertlmDownload.setOnClickListener(v -> triggerModelDownload("litertlm-wasm"));
        mBtnModelMediapipeDownload.setOnClickListener(v -> triggerModelDownload("mediapipe-vision"));
        mBtnModelLookupDownload.setOnClickListener(v -> triggerModelDownload("tier3-lookup"));
        mBtnDownloadAllModels.setOnClickListener(v -> downloadAllModels());

        // Settings -> App Update
        mBtnCheckUpdates.setOnClickListener(v -> checkForUpdates());
        // App-level updates go through the UpdateManager
        mBtnCheckAppUpdates.setOnClickListener(v -> mUpdateManager.check(getHubUrl(), true));

        // Settings -> Diagnostics
        mBtnViewLogs.setOnClickListener(v -> fetchServerLogs());

        // Settings -> License
        mBtnDeactivateLicense.setOnClickListener(v -> showResetDialog());
        // The deactivate button leads into the factory-reset flow. This button opens a dialog that
        // runs activation again with a new key, even on an already activated install.
        mBtnActivateLicense.setOnClickListener(v -> showActivationDialog());

        // Setup code / recovery
        mBtnCopySetupCode.setOnClickListener(v -> copyToClipboard("AldeFen setup code", readSandboxDataFile("setup_code.txt")));
        // The wizard URL carries the on-disk setup code and the saved Hub settings. The copy
        // button above reads the same setup_code.txt; when the file is absent it gets an empty
        // string and shows a "Nothing to copy yet." toast.
        mBtnOpenSetupWizard.setOnClickListener(v -> openTeacherPortal(buildSetupAssistantUrl()));
        mBtnViewBackupKeys.setOnClickListener(v -> showBackupKeysDialog());
        mBtnShowResetCode.setOnClickListener(v -> showResetCodeDialog());

        // 5. App update manager
        mUpdateManager = new UpdateManager(this, mSecurePrefs,
                "classroom",
                "/downloads/uplay-android.apk", "13.1.0",
                null);
        // The check-app-updates lambda wired earlier reads mUpdateManager only when clicked, and
        // by then this assignment has run.
        mUpdateManager.check(getHubUrl(), false); // quiet background check

        // Populate local version display
        displayLocalVersion();

        // 6. Activation verification logic
        boolean isActivated = mSecurePrefs.getBoolean(KEY_ACTIVATED, false);

        // The activation buttons are wired only in this branch. When an activation is already
        // saved, the form stays hidden and the server starts immediately.
        if (!isActivated) {
            String storedDevPublicKey = mSecurePrefs.getString(KEY_DEV_PUBLIC_KEY, DEFAULT_DEV_PUBLIC_KEY);
            mEtDevPublicKey.setText(storedDevPublicKey);
            mActivationLayout.setVisibility(View.VISIBLE);
            mBtnActivate.setOnClickListener(v -> performActivation());
            mBtnScanCredentialsQr.setOnClickListener(v -> openActivationScanner());
            // The trial button marks the install as activated in trial mode locally, without
            // contacting any server, then starts the server. syncLicenseFromServer later
            // overwrites both flags once /api/health answers with both fields.
            mBtnTryTrial.setOnClickListener(v -> {
                mSecurePrefs.edit().putBoolean(KEY_ACTIVATED, true).putBoolean(KEY_TRIAL_MODE, true).apply();
                Toast.makeText(this, "Starting Free Trial Mode!", Toast.LENGTH_LONG).show();
                mActivationLayout.setVisibility(View.GONE);
                updateLicenseStatusDisplay();
                startServerAndLoadUI();
            });
        } else {
            mActivationLayout.setVisibility(View.GONE);
            startServerAndLoadUI();
        }

        // Run device detection right away
        detectDeviceCapabilities();

        // Update License status display
        updateLicenseStatusDisplay();

        // Setup-completion code (read from the node sandbox data dir; this works
        // even before the server starts). Shown as a banner while setup is pending.
        refreshSetupCodeUi();
    }

    /**
     * On every return to the foreground this re-applies the update gate and, through
     * updateLicenseStatusDisplay, starts another background license fetch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-apply the update gate whenever the classroom returns to the foreground
        if (mUpdateManager != null) {
            mUpdateManager.enforceGate();
        }
        // Refresh license display from server
        if (mSecurePrefs != null && mTvLicenseStatus != null) {
            updateLicenseStatusDisplay();
        }
    }

    /**
     * The stored value is normalized again on every read, so callers always get an https URL or
     * DEFAULT_HUB_URL.
     */
    private String getHubUrl() {
        return normalizeHubUrl(mSecurePrefs.getString(KEY_HUB_URL, DEFAULT_HUB_URL));
    }

    // ==========================================
    // DEVICE CAPABILITIES
    // ==========================================

    private void detectDeviceCapabilities() {
        // The RAM line shows this process's Java heap (totalMemory and maxMemory), not physical
        // device memory. Storage is the free space on the partition that holds the app files
        // directory.
        try {
            int cores = Runtime.getRuntime().availableProcessors();
            long totalMem = Runtime.getRuntime().totalMemory();
            long maxMem = Runtime.getRuntime().maxMemory();
            long freeStorage = new File(getApplicationContext().getFilesDir().getAbsolutePath()).getFreeSpace();

            String cpuStr = cores + " CPU Cores";
            String ramStr = "RAM: " + formatBytes(totalMem) + " total / " + formatBytes(maxMem) + " max";
            String storageStr = "Free Storage: " + formatBytes(freeStorage);
            String deviceStr = Build.MANUFACTURER + " " + Build.MODEL;
            String androidStr = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";

            mTvDeviceCpu.setText("CPU: " + cpuStr);
            mTvDeviceRam.setText(ramStr);
            mTvDeviceStorage.setText(storageStr);
            mTvDeviceModel.setText("Device: " + deviceStr);
            mTvDeviceAndroid.setText(androidStr);
        } catch (Exception e) {
            mTvDeviceCpu.setText("CPU: Detection failed");
            mTvDeviceRam.setText("RAM: Detection failed");
            mTvDeviceStorage.setText("Storage: Detection failed");
            mTvDeviceModel.setText("Device: Detection failed");
            mTvDeviceAndroid.setText("Android: Detection failed");
        }
    }

    /**
     * The cached flags are shown at once, and a server fetch runs in parallel that may replace
     * this text a few seconds later. Trial is checked before activated because the trial button
     * sets both to true.
     */
    private void updateLicenseStatusDisplay() {
        // Fetch the current status from the embedded server in the background.
        syncLicenseFromServer();

        // Immediate UI feedback from the cached flags while the server check runs.
        boolean isActivated = mSecurePrefs.getBoolean(KEY_ACTIVATED, false);
        boolean isTrial = mSecurePrefs.getBoolean(KEY_TRIAL_MODE, false);
        if (isTrial) {
            mTvLicenseStatus.setText("Local mode: Free Trial\nStart the server to verify current coverage.");
        } else if (isActivated) {
            mTvLicenseStatus.setText("Saved activation found. Checking current server coverage...");
        } else {
            mTvLicenseStatus.setText("Status: Not activated");
        }
    }

    /**
     * Fetches the entitlement from the embedded server (/api/health) and updates
     * the on-device license status display and local cache flags. Server
     * unreachable -> leaves the cached local state in place.
     */
    private void syncLicenseFromServer() {
        // Three-second timeouts keep this short when the server is down. A non-200 reply, any
        // exception, or a body missing activated or licenseActive leaves the cached flags and text
        // unchanged.
        new Thread(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL("http://localhost:3000/api/health").openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                if (conn.getResponseCode() != 200) return;
                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                org.json.JSONObject health = new org.json.JSONObject(sb.toString());
                if (!health.has("activated") || !health.has("licenseActive")) return;

                boolean activated = health.optBoolean("activated", false);
                boolean licenseActive = health.optBoolean("licenseActive", false);
                org.json.JSONObject activation = health.optJSONObject("activation");
                String mode = activation == null ? "unknown" : activation.optString("mode", "unknown");
                String status = activation == null ? "unknown" : activation.optString("status", "unknown");
                boolean wholeSchoolComplete = activation != null && activation.optBoolean("wholeSchoolComplete", false);
                // Preferences and views are changed only on the UI thread. Trial mode is stored as
                // the inverse of activated, so a server reporting "not activated" switches the
                // local trial flag on. The form is hidden when activated but never shown again
                // here.
                runOnUiThread(() -> {
                    mSecurePrefs.edit()
                            .putBoolean(KEY_ACTIVATED, activated)
                            .putBoolean(KEY_TRIAL_MODE, !activated)
                            .apply();
                    mTvLicenseStatus.setText("Status: " + status + " (" + mode + ")\nLicense active: " + (licenseActive ? "Yes" : "No") + "\nWhole-school complete coverage: " + (wholeSchoolComplete ? "Yes" : "No"));
                    if (activated) {
                        mActivationLayout.setVisibility(View.GONE);
                    }
                });
            } catch (Exception ignored) {
                // Server not running yet or unreachable; keep local cached values
            }
        }).start();
    }

    /**
     * Picks the largest 1024-based unit that does not exceed the value. For 1536, log base 1024 is
     * about 1.06, so exp is 1, the unit is K, and it prints 1.5 KB. For 3221225472, exp is 3,
     * giving 3.0 GB. Values under 1024 skip the logarithm and print plain bytes.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        String pre = ("KMGTPE").charAt(exp - 1) + "B";
        return String.format("%.1f %s", bytes / Math.pow(1024, exp), pre);
    }

    // ==========================================
    // ACTIVATION DIALOG
    // ==========================================

    private void showActivationDialog() {
        // The positive button starts with a null listener and is rewired in onShowListener, so a
        // validation or activation error keeps the dialog open. It is dismissed only from the
        // success callback.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        final EditText etDevKey = new EditText(this);
        etDevKey.setHint("Developer Public Key (Optional)");
        etDevKey.setText(mSecurePrefs.getString(KEY_DEV_PUBLIC_KEY, DEFAULT_DEV_PUBLIC_KEY));
        layout.addView(etDevKey);

        final EditText etLicKey = new EditText(this);
        etLicKey.setHint("Enter License Key");
        // The visible-password variation plus the no-suggestions flag turns off suggestions and
        // autocorrect, so the key is passed exactly as typed.
        etLicKey.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 16;
        etLicKey.setLayoutParams(lp);
        layout.addView(etLicKey);

        final TextView tvError = new TextView(this);
        tvError.setTextColor(android.graphics.Color.parseColor("#B3261E"));
        tvError.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpErr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpErr.topMargin = 8;
        tvError.setLayoutParams(lpErr);
        layout.addView(tvError);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Enter License Key")
                .setView(layout)
                .setPositiveButton("Activate", null)
                .setNegativeButton("Cancel", null)
                .create();

        dialog.setOnShowListener(di -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // The developer key may be left blank. It is still passed on, and for non-UP3 keys
                // it overwrites the saved key and the key file.
                String devKey = etDevKey.getText().toString().trim();
                String licKey = etLicKey.getText().toString().trim();

                if (licKey.isEmpty()) {
                    tvError.setText("Please enter a valid license key");
                    tvError.setVisibility(View.VISIBLE);
                    return;
                }

                tvError.setVisibility(View.GONE);
                // Both callbacks arrive on the UI thread: the UP3 path calls onError directly from
                // this click, and the others come through runOnUiThread. So the dialog views can
                // be touched directly.
                activateLicenseAsync(devKey, licKey, new ActivationCallback() {
                    @Override
                    public void onSuccess() {
                        dialog.dismiss();
                    }
                    @Override
                    public void onError(String err) {
                        tvError.setText(err);
                        tvError.setVisibility(View.VISIBLE);
                    }
                });
            });
        });

        dialog.show();
    }

    // ==========================================
    // AI MODELS
    // ==========================================

    private void refreshModelStatus() {
        // Reads the model list from /api/ai/models and updates the row whose id matches each
        // entry. Ids not in the switch are ignored, and any failure is only logged, leaving the
        // rows as they were.
        new Thread(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                    new java.net.URL("http://localhost:3000/api/ai/models").openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
                if (conn.getResponseCode() == 200) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                    org.json.JSONArray models = resp.optJSONArray("models");
                    if (models != null) {
                        runOnUiThread(() -> {
                            for (int i = 0; i < models.length(); i++) {
                                org.json.JSONObject m = models.optJSONObject(i);
                                if (m == null) continue;
                                String id = m.optString("id");
                                // A missing "missing" field defaults to 1, so a model counts as
                                // installed only when the server explicitly reports 0.
                                int missing = m.optInt("missing", 1);
                                String status = missing == 0 ? "Installed ✓" :
                                    "Not installed (" + m.optString("size", "~?") + ")";
                                switch (id) {
                                    case "gemma-4-E2B-it":
                                        mTvModelGemmaStatus.setText("Status: " + status);
                                        mBtnModelGemmaDownload.setText(missing == 0 ? "✓ Installed" : "Install");
                                        mBtnModelGemmaDownload.setEnabled(true);
                                        break;
                                    case "litertlm-wasm":
                                        mTvModelLitertlmStatus.setText("Status: " + status);
                                        mBtnModelLitertlmDownload.setText(missing == 0 ? "✓ Installed" : "Install");
                                        mBtnModelLitertlmDownload.setEnabled(true);
                                        break;
                                    case "mediapipe-vision":
                                        mTvModelMediapipeStatus.setText("Status: " + status);
                                        mBtnModelMediapipeDownload.setText(missing == 0 ? "✓ Installed" : "Install");
                                        mBtnModelMediapipeDownload.setEnabled(true);
                                        break;
                                    case "tier3-lookup":
                                        mTvModelLookupStatus.setText("Status: " + status);
                                        mBtnModelLookupDownload.setText(missing == 0 ? "✓ Installed" : "Create");
                                        mBtnModelLookupDownload.setEnabled(true);
                                        break;
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Model status check failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Starts one install with a POST carrying the model id. A 200 hands off to pollModelProgress.
     * Any other reply is read from the error stream and its JSON "error" field is shown; a
     * non-JSON body goes to the catch instead.
     */
    private void triggerModelDownload(String modelId) {
        mModelProgressLayout.setVisibility(View.VISIBLE);
        mTvModelProgressStatus.setText("Starting download for " + modelId + "...");
        mModelProgressBar.setIndeterminate(true);

        new Thread(() -> {
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                    new java.net.URL("http://localhost:3000/api/ai/models/download").openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                // The Authorization header is added only when a token is found. getManagementToken
                // prefers data/service_token.txt and falls back to the saved AI token.
                String token = getManagementToken();
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                org.json.JSONObject body = new org.json.JSONObject();
                body.put("modelId", modelId);
                java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(conn.getOutputStream());
                writer.write(body.toString());
                writer.flush();
                writer.close();
                int code = conn.getResponseCode();
                if (code == 200) {
                    runOnUiThread(() -> mTvModelProgressStatus.setText("Downloading " + modelId + "..."));
                    // Start polling progress
                    pollModelProgress();
                } else {
                    java.io.BufferedReader ir = new java.io.BufferedReader(
                        new java.io.InputStreamReader(code == 200 ? conn.getInputStream() : conn.getErrorStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = ir.readLine()) != null) sb.append(line);
                    ir.close();
                    org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                    String errMsg = resp.optString("error", "Download failed");
                    runOnUiThread(() -> {
                        mTvModelProgressStatus.setText("Error: " + errMsg);
                        mModelProgressBar.setIndeterminate(false);
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    mTvModelProgressStatus.setText("Error: " + e.getMessage());
                    mModelProgressBar.setIndeterminate(false);
                });
            }
        }).start();
    }

    /**
     * Runs a Runnable on the main looper that reschedules itself. Each tick makes its HTTP call on
     * a new thread. Inside the nested lambdas, "this" still refers to the anonymous Runnable, so
     * postDelayed(this, 1000) queues the next tick. Polling ends only on a complete or error
     * status; network failures and any other status keep it running every second.
     */
    private void pollModelProgress() {
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new Thread(() -> {
                    try {
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                            new java.net.URL("http://localhost:3000/api/ai/models/progress").openConnection();
                        conn.setConnectTimeout(2000);
                        conn.setReadTimeout(2000);
                        if (conn.getResponseCode() == 200) {
                            java.io.BufferedReader reader = new java.io.BufferedReader(
                                new java.io.InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            while ((line = reader.readLine()) != null) sb.append(line);
                            reader.close();
                            org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                            String status = resp.optString("status", "idle");
                            boolean active = resp.optBoolean("active", false);
                            int progress = resp.optInt("progress", 0);
                            String modelId = resp.optString("modelId", "");
                            String error = resp.optString("error", "");
                            runOnUiThread(() -> {
                                // "active" or "downloading" updates the bar and keeps polling.
                                // "complete" shows 100, then after 1.5 seconds hides the panel and
                                // reloads statuses. "error" keeps its message for 3 seconds. Idle
                                // or unknown statuses keep polling.
                                if (active || status.equals("downloading")) {
                                    mModelProgressBar.setIndeterminate(false);
                                    mModelProgressBar.setProgress(progress);
                                    mTvModelProgressStatus.setText("Downloading " + modelId + "... " + progress + "%");
                                    handler.postDelayed(this, 1000);
                                } else if (status.equals("complete")) {
                                    mModelProgressBar.setProgress(100);
                                    mTvModelProgressStatus.setText("Download complete! Verifying...");
                                    handler.postDelayed(() -> {
                                        mModelProgressLayout.setVisibility(View.GONE);
                                        refreshModelStatus();
                                    }, 1500);
                                } else if (status.equals("error")) {
                                    mModelProgressBar.setIndeterminate(false);
                                    mTvModelProgressStatus.setText("Download failed: " + error);
                                    handler.postDelayed(() -> mModelProgressLayout.setVisibility(View.GONE), 3000);
                                } else {
                                    handler.postDelayed(this, 1000);
                                }
                            });
                        } else {
                            handler.postDelayed(this, 1000);
                        }
                    } catch (Exception e) {
                        handler.postDelayed(this, 1000);
                    }
                }).start();
            }
        });
    }

    /**
     * Installs the four models one after another on a single background thread. Each model gets up
     * to two attempts, and each attempt polls progress once a second for at most 600 polls, about
     * ten minutes. A model that fails both attempts is reported, and the loop moves on to the next
     * one.
     */
    private void downloadAllModels() {
        mModelProgressLayout.setVisibility(View.VISIBLE);
        mTvModelProgressStatus.setText("Starting batch download of all AI models...");
        mModelProgressBar.setIndeterminate(true);

        String[] modelIds = {"gemma-4-E2B-it", "litertlm-wasm", "mediapipe-vision", "tier3-lookup"};
        new Thread(() -> {
            for (String modelId : modelIds) {
                boolean success = false;
                for (int retry = 0; retry < 2; retry++) {
                    try {
                        final int r = retry;
                        runOnUiThread(() -> mTvModelProgressStatus.setText("Downloading " + modelId + " (attempt " + (r+1) + "/2)..."));
                        Thread.sleep(500);
                        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                            new java.net.URL("http://localhost:3000/api/ai/models/download").openConnection();
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/json");
                        String token = getManagementToken();
                        if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                        conn.setDoOutput(true);
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(5000);
                        org.json.JSONObject body = new org.json.JSONObject();
                        body.put("modelId", modelId);
                        java.io.OutputStreamWriter writer = new java.io.OutputStreamWriter(conn.getOutputStream());
                        writer.write(body.toString());
                        writer.flush();
                        writer.close();
                        if (conn.getResponseCode() == 200) {
                            // Poll progress for this model
                            for (int p = 0; p < 600; p++) {
                                Thread.sleep(1000);
                                java.net.HttpURLConnection pc = (java.net.HttpURLConnection)
                                    new java.net.URL("http://localhost:3000/api/ai/models/progress").openConnection();
                                pc.setConnectTimeout(2000);
                                pc.setReadTimeout(2000);
                                if (pc.getResponseCode() == 200) {
                                    java.io.BufferedReader reader = new java.io.BufferedReader(
                                        new java.io.InputStreamReader(pc.getInputStream()));
                                    StringBuilder sb = new StringBuilder();
                                    String line;
                                    while ((line = reader.readLine()) != null) sb.append(line);
                                    reader.close();
                                    org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                                    String pStatus = resp.optString("status", "");
                                    int pProgress = resp.optInt("progress", 0);
                                    runOnUiThread(() -> {
                                        mModelProgressBar.setIndeterminate(false);
                                        mModelProgressBar.setProgress(pProgress);
                                        mTvModelProgressStatus.setText("Downloading " + modelId + "... " + pProgress + "%");
                                    });
                                    // These breaks leave only the polling loop. Success then
                                    // breaks the retry loop below, while an error leaves success
                                    // false so the next attempt runs.
                                    if (pStatus.equals("complete")) { success = true; break; }
                                    if (pStatus.equals("error")) break;
                                }
                            }
                            if (success) break;
                        } else {
                            // A rejected download request waits one second before the second
                            // attempt.
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Download failed for " + modelId + ": " + e.getMessage());
                    }
                }
                final boolean s = success;
                runOnUiThread(() -> {
                    if (s) {
                        mTvModelProgressStatus.setText(modelId + " installed!");
                    } else {
                        mTvModelProgressStatus.setText(modelId + " download failed");
                    }
                });
            }
            // The final toast appears even if some models failed. Each model's result was shown
            // only briefly in the status text before the panel is hidden.
            runOnUiThread(() -> {
                mModelProgressLayout.setVisibility(View.GONE);
                refreshModelStatus();
                Toast.makeText(this, "AI model setup complete!", Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    // ==========================================
    // TAB SWITCHING
    // ==========================================

    private void switchTab(int index) {
        // For indexes 0 to 3, exactly one scroll view is visible: 0 server, 1 sync, 2 AI, 3
        // settings. The setup banner is refreshed only for the two tabs that show it.
        mTabServerLayout.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        mTabSyncLayout.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        mTabAiLayout.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        mTabSettingsLayout.setVisibility(index == 3 ? View.VISIBLE : View.GONE);
        // Setup/recovery tools live in Server and Settings; refresh on either.
        if (index == 0 || index == 3) refreshSetupCodeUi();
    }

    /**
     * The chip, status line and toggle label all come from the static _serverRunning flag. The
     * spinner is hidden in both states because this runs after a start or stop has finished.
     */
    private void updateServerStatusUI() {
        if (_serverRunning) {
            mChipServerStatus.setText("● RUNNING");
            mChipServerStatus.setChipBackgroundColorResource(android.R.color.holo_green_dark);
            mLoadingStatus.setText("Server Status: RUNNING (Port 3000)");
            mLoadingSpinner.setVisibility(View.GONE);
            mBtnToggleServer.setText("Stop Server");

            // Display Local and Active Network IPs
            updateNetworkAddresses();

            // Refresh the local server version
            displayLocalVersion();
        } else {
            mChipServerStatus.setText("○ STOPPED");
            mChipServerStatus.setChipBackgroundColorResource(android.R.color.holo_red_dark);
            mLoadingStatus.setText("Server Status: STOPPED");
            mLoadingSpinner.setVisibility(View.GONE);
            mBtnToggleServer.setText("Start Server");
            mTvConnectionUrl.setText("Server is currently stopped. Press 'Start Server' to initiate local network access.");
        }
    }

    /**
     * Collects IPv4 addresses from interfaces that are up and not loopback. Each address adds
     * three lines: the base, teacher and student URLs on port 3000. If none are found, only the
     * localhost URLs are listed, with a hint to join Wi-Fi or a hotspot.
     */
    private void updateNetworkAddresses() {
        StringBuilder sb = new StringBuilder();
        List<String> localIps = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface intf : Collections.list(interfaces)) {
                // Only active, non-loopback interfaces
                if (intf.isUp() && !intf.isLoopback()) {
                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                            String ip = addr.getHostAddress();
                            // Skip any remaining 127.x addresses
                            if (ip != null && !ip.startsWith("127.")) {
                                localIps.add(ip);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error listing network interfaces: " + e.getMessage());
        }

        // Always show localhost first
        sb.append("• Local Device: http://localhost:3000\n");

        if (!localIps.isEmpty()) {
            for (String ip : localIps) {
                sb.append("• Local Network: http://").append(ip).append(":3000\n");
                sb.append("   → Teacher: http://").append(ip).append(":3000/teacher\n");
                sb.append("   → Students: http://").append(ip).append(":3000/play\n");
            }
        } else {
            sb.append("• Network Access: Connect device to Wi-Fi or Hotspot to get local IP address.\n");
            sb.append("   → Teacher: http://localhost:3000/teacher\n");
            sb.append("   → Students: http://localhost:3000/play");
        }

        // The trim drops the final newline left by the last appended line.
        mTvConnectionUrl.setText(sb.toString().trim());
    }

    // ==========================================
    // INTENTS & SETTINGS
    // ==========================================

    private void openBrowser(String url) {
        // Launch failures, such as having no app that handles the URL, become a toast with the
        // exception message.
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Could not launch web browser: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * startServerAndLoadUI returns at once and brings the server up in the background, so the
     * WebView can open before the server answers. If the WebView activity cannot be started, the
     * URL goes to an external browser instead.
     */
    private void openTeacherPortal(String url) {
        // A dead node runtime cannot be restarted in-process, so route the user
        // to the restart-required dialog instead of launching a page that can
        // never load. A server that came up but later stopped is still launched
        // (WebView shows an error page) after a best-effort restart attempt.
        if (_nodeRuntimeExited) {
            showRuntimeDeadDialog();
            return;
        }
        try {
            if (!_serverRunning) {
                startServerAndLoadUI();
            }
            Intent i = new Intent(this, TeacherWebViewActivity.class);
            i.putExtra("extra_url", url);
            startActivity(i);
        } catch (Exception e) {
            openBrowser(url);
        }
    }

    /**
     * Tries the wireless settings screen first, then the general settings screen, then falls back
     * to a toast.
     */
    private void openHotspotSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent fallbackIntent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(fallbackIntent);
            } catch (Exception e2) {
                Toast.makeText(this, "Could not open settings", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ==========================================
    // NODE JS SERVER
    // ==========================================

    private void startServerAndLoadUI() {
        // This check comes before the lock so that a dead runtime never sets
        // _serverStartInProgress.
        if (_nodeRuntimeExited) {
            // The runtime already stopped in this process -> the only reliable
            // recovery is an app relaunch. Show the dialog instead of crashing.
            showRuntimeDeadDialog();
            return;
        }
        // The check and the set of _serverStartInProgress happen together under the class lock, so
        // a second caller returns without starting another wait loop. The background thread below
        // clears the flag.
        synchronized (MainActivity.class) {
            if (_serverRunning || _serverStartInProgress) {
                return;
            }
            _serverStartInProgress = true;
        }
        mLoadingStatus.setText("Starting Classroom Server...");
        mLoadingSpinner.setVisibility(View.VISIBLE);
        mBtnToggleServer.setEnabled(false);
        mBtnRestartServer.setEnabled(false);

        new Thread(() -> {
            // Make sure node thread is nominally running
            startNodeServerIfNeeded();

            // Wait up to 30 seconds in background for the server to respond to health checks
            boolean isAlive = false;
            // Polls /api/health once a second, up to 30 times, with 1-second connect and read
            // timeouts, so one try can take up to 3 seconds and the whole wait up to about 90. The
            // first 200 ends the wait.
            for (int i = 0; i < 30; i++) {
                try {
                    Thread.sleep(1000);
                    URL url = new URL("http://localhost:3000/api/health");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(1000);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        isAlive = true;
                        break;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Waiting for server: " + e.getMessage());
                }
                // Bail out early if the runtime died while we were waiting,
                // instead of polling for the full 30 seconds
                if (_nodeRuntimeExited) break;
            }

            // The flags are written from this background thread before the UI update. A failed
            // wait marks the server stopped even if node is still starting.
            _serverRunning = isAlive;
            _serverStartInProgress = false;

            // The foreground service and the notification permission request run only after the
            // health check has succeeded.
            if (isAlive) {
                // Keep the server in a foreground service and ask for the
                // notification permission that service's notification needs.
                ServerService.start(getApplicationContext());
                requestServerNotificationPermission();
            }

            final boolean success = isAlive;
            runOnUiThread(() -> {
                updateServerStatusUI();
                mBtnToggleServer.setEnabled(true);
                mBtnRestartServer.setEnabled(true);
                if (success) {
                    // Model status and the setup code both need the server, so they refresh only
                    // after a successful start.
                    refreshModelStatus();
                    refreshSetupCodeUi();
                }
            });
        }).start();
    }

    /**
     * Runs once per process. It refreshes the project files if the APK changed, writes the
     * developer key file, then runs node on its own thread until node::Start returns.
     */
    private void startNodeServerInThread() {
        synchronized (MainActivity.class) {
            if (_startedNodeAlready) return;
            _startedNodeAlready = true;
        }

        String nodeDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/nodejs-project";

        // Copy nodejs-project if updated
        if (wasAPKUpdated()) {
            File nodeDirFile = new File(nodeDir);
            if (nodeDirFile.exists()) deleteFolderRecursively(new File(nodeDir));
            copyAssetFolder(getApplicationContext().getAssets(), "nodejs-project", nodeDir);
            saveLastUpdateTime();
        }

        // Write dev public key to data/dev_public_key.txt in sandbox
        writeDevPublicKeyFile(mSecurePrefs.getString(KEY_DEV_PUBLIC_KEY, DEFAULT_DEV_PUBLIC_KEY));

        // The key file is written before this thread starts so that server.js can read it at
        // startup. The arguments are the program name, the script path, and the app files
        // directory.
        new Thread(() -> {
            Log.d(TAG, "Starting Node.js background process...");
            startNodeWithArguments(new String[]{
                    "node",
                    nodeDir + "/server.js",
                    getApplicationContext().getFilesDir().getAbsolutePath()
            });
            // node::Start() has returned and the runtime is gone for this
            // process. Record the death so all future launches prompt for an
            // app restart.
            _nodeRuntimeExited = true;
            // The running flag is cleared before the dialog so that updateServerStatusUI shows the
            // stopped state.
            _serverRunning = false;
            Log.e(TAG, "Node runtime exited — app restart required to host the server again");
            // Drop the foreground service too, so it does not advertise a dead server.
            ServerService.stop(getApplicationContext());
            runOnUiThread(() -> {
                updateServerStatusUI();
                showRuntimeDeadDialog();
            });
        }).start();
    }

    /**
     * The first call launches node. Every later call creates an empty data/restart.signal file
     * instead, because node cannot be started twice in one process.
     */
    private void startNodeServerIfNeeded() {
        if (!_startedNodeAlready) {
            startNodeServerInThread();
        } else {
            // Already started, write restart signal for paused embedded server
            try {
                File dataDir = new File(getApplicationContext().getFilesDir(), "data");
                dataDir.mkdirs();
                File restartFile = new File(dataDir, "restart.signal");
                new FileOutputStream(restartFile).close();
                Log.d(TAG, "Restart signal written for paused embedded server");
            } catch (Exception e) {
                Log.e(TAG, "Could not write restart signal: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the shutdown request with a 2-second budget. Whatever happens, including a timeout or
     * a rejected request, the server is then marked stopped and the foreground service is dropped.
     */
    private void stopNodeServer() {
        mLoadingStatus.setText("Stopping Classroom Server...");
        mLoadingSpinner.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                URL url = new URL("http://localhost:3000/api/shutdown");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                String token = getManagementToken();
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                conn.getResponseCode();
            } catch (Exception e) {
                Log.e(TAG, "Shutdown error: " + e.getMessage());
            }
            _serverRunning = false;
            ServerService.stop(getApplicationContext());
            runOnUiThread(() -> {
                updateServerStatusUI();
                Toast.makeText(MainActivity.this, "Server Stopped.", Toast.LENGTH_SHORT).show();
            });
        }).start();
    }

    // ==========================================
    // LICENSE ACTIVATION
    // ==========================================

    private interface ActivationCallback {
        /**
         * activateLicenseAsync calls onError directly on the UP3 path and delivers every other
         * callback through runOnUiThread.
         */
        void onSuccess();
        void onError(String error);
    }

    /**
     * Submits a license key to the local server. It starts or resumes the server, waits up to
     * about 30 seconds for health, posts the key with the service token, then reports through the
     * callback and updates the local flags on success.
     */
    private void activateLicenseAsync(String devKey, String licKey, ActivationCallback cb) {
        // Keys starting with "UP3." are never submitted here. onError fires first so callers show
        // the message, then a dialog offers to copy the key and open the licensing page.
        if (licKey.startsWith("UP3.")) {
            cb.onError("Cohort license: finish explicit learner assignment in Learner Coverage. No activation was submitted.");
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle("Assign cohort license")
                .setMessage("UP3 binds the school, cohort, learner capacity and dates. Copy the unchanged key, then explicitly select learners in Learner Coverage. Do not use the whole-school legacy activation form. If cohort controls are unavailable, update the classroom server first.")
                .setPositiveButton("Copy and open", (d, w) -> {
                    copyToClipboard("Cohort license", licKey);
                    openTeacherPortal("http://localhost:3000/teacher/licensing.html");
                })
                .setNegativeButton("Cancel", null)
                .show();
            return;
        }
        // For all other keys, the developer key is saved and written to disk before the server is
        // contacted, even if activation later fails.
        mSecurePrefs.edit().putString(KEY_DEV_PUBLIC_KEY, devKey).apply();
        writeDevPublicKeyFile(devKey);

        new Thread(() -> {
            // Ensure node thread is running
            startNodeServerIfNeeded();

            // Wait up to 30 seconds for the server, then submit the license key once it answers
            boolean activated = false;
            String errMsg = "Activation timed out";
            // Each second it probes /api/health. Non-200 replies and exceptions lead to another
            // try. The first healthy reply leads to one submission, whose result ends the loop. An
            // exception during or after that submission, such as a body that is not JSON, is
            // logged and the loop tries again.
            for (int i = 0; i < 30; i++) {
                try {
                    Thread.sleep(1000);
                    URL url = new URL("http://localhost:3000/api/health");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(1000);
                    conn.setReadTimeout(1000);
                    if (conn.getResponseCode() != 200) continue;

                    // Server is alive, try passing license key
                    String token = getServiceToken();
                    // The activation endpoint needs the device service token, so with no token the
                    // loop stops with a message rather than posting without authorization.
                    if (token.isEmpty()) {
                        errMsg = "Device service token unavailable. Start the classroom server and try again.";
                        break;
                    }
                    HttpURLConnection actConn = (HttpURLConnection) new URL("http://localhost:3000/api/activate-android").openConnection();
                    actConn.setRequestMethod("POST");
                    actConn.setConnectTimeout(3000);
                    actConn.setReadTimeout(10000);
                    // Redirects are not followed, so a redirect status falls into the non-2xx
                    // branch and is reported from the error stream.
                    actConn.setInstanceFollowRedirects(false);
                    actConn.setRequestProperty("Authorization", "Bearer " + token);
                    actConn.setRequestProperty("Content-Type", "application/json");
                    actConn.setDoOutput(true);

                    JSONObject body = new JSONObject();
                    body.put("key", licKey);
                    OutputStreamWriter writer = new OutputStreamWriter(actConn.getOutputStream());
                    writer.write(body.toString());
                    writer.flush();
                    writer.close();

                    int code = actConn.getResponseCode();
                    // A 2xx reply is read from the input stream and anything else from the error
                    // stream. A null error stream ends with a message naming the HTTP code.
                    InputStream responseStream = code >= 200 && code < 300
                            ? actConn.getInputStream()
                            : actConn.getErrorStream();
                    if (responseStream == null) {
                        errMsg = "Activation failed (HTTP " + code + ")";
                        break;
                    }
                    BufferedReader ir = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = ir.readLine()) != null) sb.append(line);
                    ir.close();

                    JSONObject responseBody = new JSONObject(sb.toString());
                    // Success needs both a 2xx code and "ok" true in the JSON. Otherwise the
                    // server's "error" text, or a generic message, goes to onError.
                    if (code >= 200 && code < 300 && responseBody.optBoolean("ok")) {
                        activated = true;
                    } else {
                        errMsg = responseBody.optString("error", "Activation failed");
                    }
                    break;
                } catch (Exception e) {
                    Log.d(TAG, "Waiting for server: " + e.getMessage());
                }
            }

            final String finalResult = errMsg;
            final boolean success = activated;
            runOnUiThread(() -> {
                // On success the key is stored, trial mode is cleared, and the server is marked
                // running, since it has just answered /api/health.
                if (success) {
                    mSecurePrefs.edit()
                        .putBoolean(KEY_ACTIVATED, true)
                        .putBoolean(KEY_TRIAL_MODE, false)
                        .putString(KEY_LICENSE_KEY, licKey)
                        .apply();
                    Toast.makeText(MainActivity.this, "License Activated Successfully!", Toast.LENGTH_LONG).show();
                    cb.onSuccess();
                    updateLicenseStatusDisplay();
                    _serverRunning = true;
                    updateServerStatusUI();
                } else {
                    cb.onError(finalResult);
                }
            });
        }).start();
    }

    /**
     * Activates from the full-screen form. It applies the same empty-key check as the dialog and
     * uses the shared status line for progress; on error the spinner is hidden and the message
     * appears under the form.
     */
    private void performActivation() {
        String devKey = mEtDevPublicKey.getText().toString().trim();
        String licKey = mEtLicenseKey.getText().toString().trim();

        if (licKey.isEmpty()) {
            mTvActivationError.setText("Please enter a valid license key");
            mTvActivationError.setVisibility(View.VISIBLE);
            return;
        }

        mTvActivationError.setVisibility(View.GONE);
        mLoadingStatus.setText("Activating license...");
        mLoadingSpinner.setVisibility(View.VISIBLE);

        activateLicenseAsync(devKey, licKey, new ActivationCallback() {
            @Override
            public void onSuccess() {
                mActivationLayout.setVisibility(View.GONE);
            }
            @Override
            public void onError(String err) {
                mLoadingSpinner.setVisibility(View.GONE);
                mLoadingStatus.setText("License activation failed");
                mTvActivationError.setText(err);
                mTvActivationError.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Checks run in this order: a dead runtime shows the restart dialog; a missing camera
     * permission is requested, with a flag so the grant callback calls this method again;
     * otherwise the server is started and the activation page opens for a result.
     */
    private void openActivationScanner() {
        // A dead node runtime cannot serve the activation page, so fail closed
        // before asking for the camera.
        if (_nodeRuntimeExited) {
            showRuntimeDeadDialog();
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mOpenScannerAfterPermission = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        try {
            if (!_serverRunning) {
                startServerAndLoadUI();
            }
            Intent i = new Intent(this, TeacherWebViewActivity.class);
            i.putExtra("extra_url", "http://localhost:3000/activation");
            startActivityForResult(i, REQUEST_ACTIVATION_QR);
        } catch (Exception e) {
            Toast.makeText(this, "Could not open QR activation: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts from the setup page with resumeHub=1 and appends setupCode, hubUrl and hubToken as
     * UTF-8 URL-encoded parameters, each only when it is non-empty. An encoding failure leaves
     * that parameter out.
     */
    private String buildSetupAssistantUrl() {
        StringBuilder url = new StringBuilder("http://localhost:3000/setup?resumeHub=1");
        String code = readSandboxDataFile("setup_code.txt");
        if (code != null && !code.trim().isEmpty()) {
            try {
                url.append("&setupCode=")
                   .append(java.net.URLEncoder.encode(code.trim(), "UTF-8"));
            } catch (Exception ignored) {}
        }

        // Pass the saved Hub configuration to the setup page as explicit query parameters.
        String hubUrl = normalizeHubUrl(mSecurePrefs.getString(KEY_HUB_URL, DEFAULT_HUB_URL));
        if (hubUrl != null && !hubUrl.trim().isEmpty()) {
            try {
                url.append("&hubUrl=")
                   .append(java.net.URLEncoder.encode(hubUrl.trim(), "UTF-8"));
            } catch (Exception ignored) {}
        }

        String hubToken = String.valueOf(mSecurePrefs.getString(KEY_HUB_REGISTER_TOKEN, "")).trim();
        if (!hubToken.isEmpty()) {
            try {
                url.append("&hubToken=")
                   .append(java.net.URLEncoder.encode(hubToken, "UTF-8"));
            } catch (Exception ignored) {}
        }
        return url.toString();
    }

    /**
     * Only the camera request made by openActivationScanner is handled; other codes, including the
     * notification request, return early. The flag is cleared before calling openActivationScanner
     * again, so a second denial cannot cause a loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA || !mOpenScannerAfterPermission) return;
        mOpenScannerAfterPermission = false;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openActivationScanner();
        } else {
            Toast.makeText(this, "Camera permission denied. Use the manual QR payload fallback.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ACTIVATION_QR || resultCode != RESULT_OK || data == null) return;
        String payload = data.getStringExtra("activation_payload");
        if (payload == null || payload.trim().isEmpty()) return;
        try {
            JSONObject qr = new JSONObject(payload);
            // The payload must be a JSON object whose "t" equals the expected type string and
            // whose "v" is 1. Otherwise, or if licenseKey is blank, the exception message is shown
            // under the form.
            if (!"uplay-school-credentials".equals(qr.optString("t")) || qr.optInt("v", 0) != 1) {
                throw new Exception("Unsupported credentials QR format");
            }
            String devKey = qr.optString("devPublicKey", "").trim();
            String licKey = qr.optString("licenseKey", "").trim();
            if (licKey.isEmpty()) throw new Exception("Credentials QR is missing the license key");
            if (devKey.isEmpty()) devKey = mSecurePrefs.getString(KEY_DEV_PUBLIC_KEY, DEFAULT_DEV_PUBLIC_KEY);
            String hubUrl = normalizeHubUrl(qr.optString("hubUrl", DEFAULT_HUB_URL));
            // The Hub URL passes through normalizeHubUrl, so a missing or rejected value stores
            // DEFAULT_HUB_URL. The register token is stored even when empty, which replaces any
            // earlier one.
            if (hubUrl != null) mSecurePrefs.edit().putString(KEY_HUB_URL, hubUrl).apply();
            mSecurePrefs.edit().putString(KEY_HUB_REGISTER_TOKEN, qr.optString("registerToken", "").trim()).apply();
            mEtDevPublicKey.setText(devKey);
            mEtLicenseKey.setText(licKey);
            mTvActivationError.setVisibility(View.GONE);
            mLoadingStatus.setText("Activating scanned license...");
            mLoadingSpinner.setVisibility(View.VISIBLE);
            activateLicenseAsync(devKey, licKey, new ActivationCallback() {
                @Override public void onSuccess() {
                    mActivationLayout.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, "QR credentials activated successfully.", Toast.LENGTH_LONG).show();
                }
                @Override public void onError(String err) {
                    mLoadingSpinner.setVisibility(View.GONE);
                    mLoadingStatus.setText("License activation failed");
                    mTvActivationError.setText(err);
                    mTvActivationError.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            // Exceptions without a message, such as some JSON errors, fall back to a generic text.
            mTvActivationError.setText(e.getMessage() == null ? "Invalid credentials QR" : e.getMessage());
            mTvActivationError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Overwrites data/dev_public_key.txt with the key as UTF-8, creating the data folder if
     * needed. Failures are only logged.
     */
    private void writeDevPublicKeyFile(String devKey) {
        try {
            File dataDir = new File(getApplicationContext().getFilesDir(), "data");
            if (!dataDir.exists()) dataDir.mkdirs();
            File keyFile = new File(dataDir, "dev_public_key.txt");
            FileOutputStream fos = new FileOutputStream(keyFile);
            fos.write(devKey.getBytes("UTF-8"));
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "Error writing dev_public_key.txt: " + e.getMessage());
        }
    }

    // ==========================================
    // HUB SYNC
    // ==========================================

    private void performHubSync() {
        // Asks the local server's /api/sync to run with manual set to true, then shows the summary
        // fields from its reply.
        mSyncProgressBar.setVisibility(View.VISIBLE);
        mTvSyncLog.setText("Connecting to server for data sync...");

        new Thread(() -> {
            try {
                URL url = new URL("http://localhost:3000/api/sync");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                String token = getManagementToken();
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("manual", true);

                OutputStream os = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os);
                writer.write(body.toString());
                writer.flush();
                writer.close();

                int code = conn.getResponseCode();
                // A non-200 reply is read from the error stream and its JSON "error" is shown. A
                // body that is not JSON goes to the catch and is reported as a connection error.
                InputStream inputStream = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String respStr = sb.toString();
                JSONObject resp = new JSONObject(respStr);

                runOnUiThread(() -> {
                    mSyncProgressBar.setVisibility(View.GONE);
                    if (resp.optBoolean("ok")) {
                        String message = resp.optString("message", "Sync complete");
                        String lastSync = resp.optString("syncedAt", "Just now");
                        int studentCount = resp.optInt("studentCount", 0);
                        int sessionCount = resp.optInt("sessionCount", 0);
                        String hubUrl = resp.optString("hubUrl", "");
                        // The endpoint shown comes from the server's reply; if the reply has none,
                        // the text in the Hub URL box is used.
                        String displayUrl = hubUrl.isEmpty() ? mEtHubUrl.getText().toString() : hubUrl;

                        mTvHubSyncStatus.setText("Hub Endpoint: " + displayUrl + "\nLast Sync: " + lastSync);
                        mTvSyncLog.setText("✓ " + message + "\n• Students in DB: " + studentCount + "\n• Sessions logged: " + sessionCount);
                        Toast.makeText(this, "Sync Successful!", Toast.LENGTH_SHORT).show();
                    } else {
                        mTvSyncLog.setText("✗ Sync Failed: " + resp.optString("error", "Unknown error"));
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    mSyncProgressBar.setVisibility(View.GONE);
                    mTvSyncLog.setText("✗ Error connecting to server: " + e.getMessage() + "\nEnsure Classroom Server is running.");
                });
            }
        }).start();
    }

    // ==========================================
    // OFFLINE AI GOGO / DIAGNOSTIC
    // ==========================================

    private void runAiDiagnostics() {
        // Reads /api/ai/status and lists whether AI is enabled and each model's ready flag. A
        // non-200 shows the code, and any exception shows an offline message.
        mTvAiDiagnosticsStatus.setText("Checking Gogo AI capabilities...");
        mTvAiResponse.setText("");

        new Thread(() -> {
            try {
                URL url = new URL("http://localhost:3000/api/ai/status");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                String token = getManagementToken();
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject resp = new JSONObject(sb.toString());
                    JSONArray models = resp.optJSONArray("models");
                    StringBuilder statusSb = new StringBuilder();
                    statusSb.append("• AI Features Enabled: ").append(resp.optBoolean("aiEnabled")).append("\n");

                    if (models != null) {
                        for (int i = 0; i < models.length(); i++) {
                            // getJSONObject throws on an entry that is not an object, which sends
                            // the whole check to the offline message.
                            JSONObject m = models.getJSONObject(i);
                            statusSb.append("• ").append(m.optString("name")).append(": ")
                                    .append(m.optBoolean("ready") ? "Ready ✓" : "Offline").append("\n");
                        }
                    }

                    runOnUiThread(() -> mTvAiDiagnosticsStatus.setText(statusSb.toString().trim()));
                } else {
                    runOnUiThread(() -> mTvAiDiagnosticsStatus.setText("AI Diagnostic returned status " + code));
                }
            } catch (Exception e) {
                runOnUiThread(() -> mTvAiDiagnosticsStatus.setText("Server offline or AI service unavailable."));
            }
        }).start();
    }

    /**
     * An empty prompt is replaced by a built-in sample. The token is read on the UI thread before
     * the request thread starts, and no connect or read timeout is set for this call.
     */
    private void testAiPrompt() {
        String prompt = mEtAiPrompt.getText().toString().trim();
        if (prompt.isEmpty()) {
            prompt = "Hello Gogo AI! Give me a quick fun educational tip for primary students.";
        }

        mTvAiResponse.setText("Generating response from Gogo AI...");
        String finalPrompt = prompt;
        String token = getManagementToken();

        new Thread(() -> {
            try {
                URL url = new URL("http://localhost:3000/api/ai/chat");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setDoOutput(true);

                JSONObject body = new JSONObject();
                body.put("prompt", finalPrompt);

                OutputStream os = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os);
                writer.write(body.toString());
                writer.flush();
                writer.close();

                int code = conn.getResponseCode();
                InputStream inputStream = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();

                String respStr = sb.toString();
                JSONObject resp = new JSONObject(respStr);
                // The reply text is the first of "response", "text" or "error" that is present,
                // and otherwise a fixed message.
                String text = resp.optString("response", resp.optString("text", resp.optString("error", "No response returned")));

                runOnUiThread(() -> mTvAiResponse.setText("Gogo AI Reply:\n" + text));

            } catch (Exception e) {
                runOnUiThread(() -> mTvAiResponse.setText("AI Chat Error: " + e.getMessage()));
            }
        }).start();
    }

    // ==========================================
    // MANAGEMENT TOKENS
    // ==========================================

    /** Reads the device service token from data/service_token.txt; "" if unavailable. */
    private String getServiceToken() {
        // Reads only the first line and trims it. A missing file, an empty file or a read error
        // all give an empty string, which callers treat as no token.
        try {
            File tokenFile = new File(getApplicationContext().getFilesDir(), "data/service_token.txt");
            if (!tokenFile.exists()) return "";
            BufferedReader br = new BufferedReader(new FileReader(tokenFile));
            String token = br.readLine();
            br.close();
            return token == null ? "" : token.trim();
        } catch (Exception e) {
            Log.w(TAG, "Service token unavailable: " + e.getMessage());
            return "";
        }
    }

    /** Prefers the device service token, falling back to the saved AI token. */
    private String getManagementToken() {
        // Example: with data/service_token.txt holding a token, that token is used and the saved
        // AI token is ignored. With the file missing, the saved value is returned, or an empty
        // string if none was saved.
        String serviceToken = getServiceToken();
        if (!serviceToken.isEmpty()) return serviceToken;
        return mSecurePrefs.getString(KEY_AI_TOKEN, "");
    }

    // ==========================================
    // SETUP-COMPLETION CODE
    // ==========================================

    /**
     * Reads the first line of a file in the node sandbox data dir (e.g. the
     * first-run setup code in setup_code.txt), so it is visible even before the
     * server starts. Returns "" if the file is absent or unreadable.
     */
    private String readSandboxDataFile(String fileName) {
        // Only the first line is returned, trimmed. Callers can rely on a non-null result, so an
        // empty string means "no value".
        try {
            File f = new File(getApplicationContext().getFilesDir(), "data/" + fileName);
            if (!f.exists()) return "";
            BufferedReader br = new BufferedReader(new java.io.FileReader(f));
            String v = br.readLine();
            br.close();
            return v == null ? "" : v.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Refresh the setup-code UI: a prominent banner, plus the inline status line
     * in Settings. Determines whether setup is still pending by asking the server
     * (/api/setup/status); if the server is unreachable we fall back to showing
     * the code as a courtesy.
     */
    private void refreshSetupCodeUi() {
        // Worked cases: a code on disk with the server down shows the banner; a code with the
        // server up and needsSetup false hides it and shows the setup-complete line; no code
        // always hides it.
        new Thread(() -> {
            boolean needsSetup = false;
            boolean reachable = false;
            try {
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL("http://localhost:3000/api/setup/status").openConnection();
                conn.setConnectTimeout(2000);
                conn.setReadTimeout(2000);
                if (conn.getResponseCode() == 200) {
                    java.io.BufferedReader reader = new java.io.BufferedReader(
                            new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    reachable = true;
                    needsSetup = new JSONObject(sb.toString()).optBoolean("needsSetup", false);
                }
            } catch (Exception ignored) {
                // Server not running yet — fall back below
            }

            String code = readSandboxDataFile("setup_code.txt");
            // Show the banner only when we know setup is pending, OR when the server
            // isn't reachable but a code still exists on disk (best-effort guidance).
            final boolean showBanner = !code.isEmpty() && (!reachable || needsSetup);
            // The flags are copied into final locals because the lambda below cannot capture the
            // reassigned ones.
            final boolean serverReachable = reachable;
            runOnUiThread(() -> {
                // Null checks let this background result arrive safely even if a banner view is
                // missing from the layout.
                if (mSetupCodeBanner != null) {
                    mSetupCodeBanner.setVisibility(showBanner ? View.VISIBLE : View.GONE);
                    if (showBanner && mTvSetupCodeBannerCode != null) {
                        mTvSetupCodeBannerCode.setText(code);
                    }
                }
                if (mTvSetupCodeStatus != null) {
                    if (showBanner) {
                        mTvSetupCodeStatus.setText("One-time setup code: " + code
                                + "  (needed by the first-run wizard at /setup)");
                    } else if (!serverReachable) {
                        mTvSetupCodeStatus.setText("Setup code: start the server to check setup state.");
                    } else {
                        mTvSetupCodeStatus.setText("Setup is complete — no setup code needed. Use backup keys below for account recovery.");
                    }
                }
            });
        }).start();
    }

    /**
     * A null or empty text gives a toast instead of clearing the clipboard. Both the setup code
     * and the backup key dialogs rely on this when nothing is available.
     */
    private void copyToClipboard(String label, String text) {
        if (text == null || text.isEmpty()) {
            Toast.makeText(this, "Nothing to copy yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            android.content.ClipboardManager cm =
                    (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText(label, text));
            Toast.makeText(this, "Copied to clipboard.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Copy failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists teacher accounts (name, username, role and unused recovery-key
     * count) and lets the admin regenerate a teacher's one-time backup keys.
     */
    private void showBackupKeysDialog() {
        // This check uses only the static running flag. The management token is then required, and
        // without it the method stops with a toast before any request is made.
        if (!_serverRunning) {
            Toast.makeText(this, "Start the server first — backup keys are managed by the classroom server.", Toast.LENGTH_LONG).show();
            return;
        }
        new Thread(() -> {
            try {
                String token = getManagementToken();
                if (token.isEmpty()) throw new Exception("Service token unavailable — is the server running?");
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL("http://localhost:3000/api/teacher/accounts").openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                int code = conn.getResponseCode();
                java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                        code == 200 ? conn.getInputStream() : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String ln;
                while ((ln = r.readLine()) != null) sb.append(ln);
                r.close();
                // The body is read before the status check so an error reply is drained too. Any
                // non-200 becomes a toast with the code.
                if (code != 200) throw new Exception("Server returned HTTP " + code);

                JSONArray accounts = new JSONObject(sb.toString()).optJSONArray("accounts");
                if (accounts == null || accounts.length() == 0) {
                    throw new Exception("No teacher accounts exist yet — complete first-run setup first.");
                }
                // The three arrays run in parallel by index. The item picked in the dialog selects
                // the id and display name passed on to the confirmation step. The name falls back
                // to the username.
                String[] labels = new String[accounts.length()];
                String[] ids = new String[accounts.length()];
                String[] names = new String[accounts.length()];
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject a = accounts.getJSONObject(i);
                    ids[i] = a.optString("id");
                    names[i] = a.optString("name", a.optString("username"));
                    labels[i] = names[i] + " (" + a.optString("username") + ", " + a.optString("role")
                            + ") — " + a.optInt("recoveryKeyCount", 0) + " unused keys";
                }
                runOnUiThread(() -> {
                    // The activity may have finished while the request was running, so the dialog
                    // is skipped in that case.
                    if (isFinishing() || isDestroyed()) return;
                    new AlertDialog.Builder(this)
                            .setTitle("Teacher Backup Keys — tap an account to regenerate")
                            .setItems(labels, (dialog, which) -> confirmRegenerateKeys(ids[which], names[which]))
                            .setNegativeButton("Close", null)
                            .show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Backup keys: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void confirmRegenerateKeys(String accountId, String accountName) {
        // This confirmation runs before any request is made; cancelling leaves the existing keys
        // in place.
        new AlertDialog.Builder(this)
                .setTitle("Regenerate backup keys?")
                .setMessage("Backup keys are shown only once and stored as one-way hashes, so existing keys "
                        + "cannot be displayed again. Regenerating issues a FRESH set of one-time keys for "
                        + accountName + " and invalidates all of their old keys.")
                .setPositiveButton("Regenerate", (d, w) -> regenerateBackupKeys(accountId, accountName))
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void regenerateBackupKeys(String accountId, String accountName) {
        // Posts an empty JSON object for the chosen account. It succeeds only on a 200 with "ok"
        // true, and the returned backupKeys array is joined one key per line for display.
        new Thread(() -> {
            try {
                String token = getManagementToken();
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                        new java.net.URL("http://localhost:3000/api/teacher/accounts/" + accountId
                                + "/recovery-keys").openConnection();
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                java.io.OutputStream os = conn.getOutputStream();
                os.write("{}".getBytes("UTF-8"));
                os.close();
                int code = conn.getResponseCode();
                java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
                        code == 200 ? conn.getInputStream() : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String ln;
                while ((ln = r.readLine()) != null) sb.append(ln);
                r.close();
                JSONObject resp = new JSONObject(sb.toString());
                // Any failed check, or an empty token, reaches the catch and shows a toast with
                // the server's error or the HTTP code.
                if (code != 200 || !resp.optBoolean("ok")) {
                    throw new Exception(resp.optString("error", "HTTP " + code));
                }
                JSONArray keys = resp.optJSONArray("backupKeys");
                StringBuilder keyText = new StringBuilder();
                for (int i = 0; keys != null && i < keys.length(); i++) {
                    if (i > 0) keyText.append("\n");
                    keyText.append(keys.getString(i));
                }
                String keyList = keyText.toString();
                runOnUiThread(() -> showKeysResultDialog(accountName, keyList));
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Regenerate failed: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void showKeysResultDialog(String accountName, String keys) {
        // Called from runOnUiThread after the request, so the activity may already be finishing.
        if (isFinishing() || isDestroyed()) return;
        // Padding is 20 dp converted to pixels: on a density-2.0 screen that is 40 px, with half
        // of it at the top.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad / 2, pad, 0);
        TextView warn = new TextView(this);
        warn.setText("These one-time keys reset a forgotten password at the teacher login (“Forgot password? Use backup key”). They are shown ONCE — save them now.");
        warn.setTextSize(13);
        TextView keysView = new TextView(this);
        keysView.setTypeface(android.graphics.Typeface.MONOSPACE);
        keysView.setTextIsSelectable(true);
        keysView.setTextSize(15);
        keysView.setPadding(0, Math.round(12 * getResources().getDisplayMetrics().density), 0, 0);
        keysView.setText(keys);
        box.addView(warn);
        box.addView(keysView);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        new AlertDialog.Builder(this)
                .setTitle("Backup keys — " + accountName)
                .setView(scroll)
                .setPositiveButton("Copy All", (d, w) -> copyToClipboard("AldeFen backup keys", keys))
                .setNeutralButton("Share", (d, w) -> {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_SUBJECT, "AldeFen backup keys — " + accountName);
                    share.putExtra(Intent.EXTRA_TEXT, "AldeFen teacher backup keys for "
                            + accountName + ":\n\n" + keys);
                    startActivity(Intent.createChooser(share, "Share backup keys"));
                })
                .setNegativeButton("Done", null)
                .show();
    }

    /** Shows the emergency factory-reset code stored in the sandbox data dir. */
    private void showResetCodeDialog() {
        // An empty result means the file is missing or blank, which produces a toast instead of a
        // dialog.
        String code = readSandboxDataFile("factory_reset_code.txt");
        if (code.isEmpty()) {
            Toast.makeText(this, "No reset code found yet — start the server once to generate it.", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Emergency Reset Code")
                .setMessage("This code authorises a FACTORY RESET of the classroom server from the /setup page "
                        + "(wipes school data) when every teacher account is locked out. Keep it private.\n\n" + code)
                .setPositiveButton("Copy", (d, w) -> copyToClipboard("AldeFen reset code", code))
                .setNegativeButton("Close", null)
                .show();
    }

    /** Returns the last 4 KB of the server crash report (data/crash.log), or "". */
    private String crashLogTail() {
        // Reads at most the last 4096 bytes. For a 10000-byte log, max is 4096 and the seek lands
        // at 5904. For a 1000-byte log, the seek is 0 and the whole file is read.
        try {
            File f = new File(getApplicationContext().getFilesDir(), "data/crash.log");
            if (!f.exists() || f.length() == 0) return "";
            int max = (int) Math.min(f.length(), 4096);
            byte[] buf = new byte[max];
            java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
            // The seek clamps at zero, so logs shorter than the window are read from the start.
            raf.seek(Math.max(0, f.length() - max));
            raf.readFully(buf);
            raf.close();
            return new String(buf, "UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    // ==========================================
    // SETTINGS -> DIAGNOSTICS
    // ==========================================

    /** Accepts only https Hub URLs with a non-local host and no user info; otherwise returns the default. */
    private String normalizeHubUrl(String raw) {
        String value = raw == null ? DEFAULT_HUB_URL : raw.trim();
        if (value.isEmpty()) return DEFAULT_HUB_URL;
        // Adding a scheme lets a bare host name parse as a URL. An explicit http scheme is kept so
        // the protocol check below rejects it.
        if (!value.startsWith("https://") && !value.startsWith("http://")) value = "https://" + value;
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        try {
            java.net.URL url = new java.net.URL(value);
            String protocol = url.getProtocol();
            String host = url.getHost();
            if (!"https".equals(protocol) || host == null || host.isEmpty() || url.getUserInfo() != null) {
                return DEFAULT_HUB_URL;
            }
            String normalizedHost = host.toLowerCase(java.util.Locale.ROOT);
            // The host is lowercased with Locale.ROOT before comparing, so variants such as
            // "LocalHost" are caught too.
            if ("localhost".equals(normalizedHost) || "127.0.0.1".equals(normalizedHost)
                    || "10.0.2.2".equals(normalizedHost)) {
                return DEFAULT_HUB_URL;
            }
        } catch (Exception ignored) {
            return DEFAULT_HUB_URL;
        }
        return value;
    }

    /**
     * Builds a health summary from /api/health and appends the tail of data/crash.log when
     * present. When the server is unreachable, the crash tail is shown with an offline line.
     */
    private void fetchServerLogs() {
        mTvServerLogs.setText("Fetching server health & diagnostics...");

        new Thread(() -> {
            try {
                URL url = new URL("http://localhost:3000/api/health");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                int code = conn.getResponseCode();
                if (code == 200) {
                    BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();

                    JSONObject resp = new JSONObject(sb.toString());
                    StringBuilder logOut = new StringBuilder();
                    logOut.append("[System Health Check]\n");
                    logOut.append("• Status: ").append(resp.optBoolean("ok") ? "HEALTHY" : "ERROR").append("\n");
                    // Missing fields fall back to defaults: version 13.1.0, uptime 0, and empty
                    // strings for the rest.
                    logOut.append("• Server Version: v").append(resp.optString("version", "13.1.0")).append("\n");
                    logOut.append("• Uptime: ").append(resp.optInt("uptime", 0)).append(" seconds\n");
                    logOut.append("• School: ").append(resp.optString("schoolName")).append("\n");
                    logOut.append("• Plan: ").append(resp.optString("plan")).append("\n");
                    logOut.append("• Hub Connection: ").append(resp.optBoolean("hubConnected") ? "CONNECTED" : "DISCONNECTED").append("\n");
                    logOut.append("• Timestamp: ").append(resp.optString("ts"));

                    String output = logOut.toString();

                    // Append the server crash report, if any.
                    String crash = crashLogTail();
                    if (!crash.isEmpty()) {
                        output += "\n\n[Crash Reports — data/crash.log]\n" + crash;
                    }

                    final String finalOutput = output;
                    runOnUiThread(() -> mTvServerLogs.setText(finalOutput));
                } else {
                    runOnUiThread(() -> mTvServerLogs.setText("Server health returned code " + code));
                }
            } catch (Exception e) {
                String output = "Server offline or unresponsive.";
                String crash = crashLogTail();
                if (!crash.isEmpty()) {
                    output += "\n\n[Last crash report — data/crash.log]\n" + crash;
                }
                final String finalOutput = output;
                runOnUiThread(() -> mTvServerLogs.setText(finalOutput));
            }
        }).start();
    }

    // ==========================================
    // LOCAL VERSION & UPDATING
    // ==========================================

    private void displayLocalVersion() {
        // Reads the version from the extracted package.json. A missing file, a parse error or a
        // missing field all show 13.1.0.
        try {
            String nodeDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/nodejs-project";
            File pkgFile = new File(nodeDir, "package.json");
            if (pkgFile.exists()) {
                FileInputStream fis = new FileInputStream(pkgFile);
                byte[] buf = new byte[(int) pkgFile.length()];
                fis.read(buf);
                fis.close();
                JSONObject pkgJson = new JSONObject(new String(buf, "UTF-8"));
                String version = pkgJson.optString("version", "13.1.0");
                mTvLocalVersion.setText("Classroom Server Version: v" + version);
            } else {
                mTvLocalVersion.setText("Classroom Server Version: v13.1.0");
            }
        } catch (Exception e) {
            mTvLocalVersion.setText("Classroom Server Version: v13.1.0");
        }
    }

    private void showRuntimeDeadDialog() {
        // Can be reached from background paths through runOnUiThread, so it does nothing once the
        // activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Server needs an app restart");
        builder.setMessage("The embedded server runtime stopped unexpectedly and cannot be "
                + "restarted without restarting the app.\n\n"
                + "A crash report (if any) is saved and shown under Settings → Server Logs "
                + "after the restart.");
        // The dialog cannot be dismissed by back or an outside tap, so the user must choose
        // Restart App or Not Now.
        builder.setCancelable(false);
        builder.setPositiveButton("Restart App", (dialog, which) -> restartAppProcess());
        builder.setNegativeButton("Not Now", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Relaunch this app into a fresh process and exit the current, dead one.
     * A process restart is the only way to get a fresh embedded node runtime.
     */
    private void restartAppProcess() {
        try {
            // Without a launch intent, no relaunch is scheduled, but the process still exits
            // below.
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                android.app.AlarmManager am =
                        (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
                android.app.PendingIntent pi = android.app.PendingIntent.getActivity(
                        this, 7, launch,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT
                                | android.app.PendingIntent.FLAG_IMMUTABLE);
                // An RTC alarm 300 ms ahead fires the launch intent after this process has exited.
                // NEW_TASK and CLEAR_TASK start the new process in a fresh task.
                if (am != null) am.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 300, pi);
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not schedule app relaunch: " + e.getMessage());
        }
        // Stop the foreground service explicitly before the process is torn down.
        ServerService.stop(getApplicationContext());
        finishAffinity();
        // Exiting the runtime, not just finishing activities, is what discards the used node
        // runtime so that the next process can start node again.
        Runtime.getRuntime().exit(0);
    }

    private void showResetDialog() {
        // The first of two dialogs. Continue only opens the code and phrase form; nothing is
        // erased at this step.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Factory Reset Classroom");
        builder.setMessage(
                "This permanently erases local school data, teacher accounts, "
                        + "licenses, and settings. It requires the Emergency Reset Code "
                        + "shown under Access & Recovery Codes.");
        builder.setPositiveButton("Continue", (dialog, which) -> showFactoryResetConfirmation());
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission on Android 13+; ask for it when
     * the server comes up so the foreground-service notification can be shown.
     */
    private void requestServerNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 71);
        }
    }

    private void showFactoryResetConfirmation() {
        // The erase button is rewired in onShowListener so that validation errors keep the dialog
        // open.
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, 0, padding, 0);

        EditText resetCode = new EditText(this);
        resetCode.setHint("Emergency Reset Code");
        resetCode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText confirmation = new EditText(this);
        confirmation.setHint("Type RESET CLASSROOM");
        form.addView(resetCode);
        form.addView(confirmation);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Confirm Factory Reset")
                .setMessage("There is no undo. Save any backups first.")
                .setView(form)
                .setPositiveButton("Erase Everything", null)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.setOnShowListener(ignored ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                    String enteredCode = resetCode.getText().toString().trim();
                    String enteredPhrase = confirmation.getText().toString().trim();
                    if (enteredCode.isEmpty()) {
                        resetCode.setError("Required");
                        return;
                    }
                    // The phrase is compared ignoring case, but it is sent to the server exactly
                    // as typed.
                    if (!"RESET CLASSROOM".equalsIgnoreCase(enteredPhrase)) {
                        confirmation.setError("Type RESET CLASSROOM exactly");
                        return;
                    }
                    dialog.dismiss();
                    performFactoryReset(enteredCode, enteredPhrase);
                }));
        dialog.show();
    }

    private void performFactoryReset(String resetCode, String confirmationPhrase) {
        // The request carries no Authorization header; the server receives only the reset code and
        // the confirmation phrase.
        mLoadingStatus.setText("Factory reset in progress...");
        mLoadingSpinner.setVisibility(View.VISIBLE);
        new Thread(() -> {
            try {
                URL url = new URL("http://localhost:3000/api/setup/factory-reset");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                // Only after a 200 with "ok" true are the cached activation flags cleared. Any
                // other outcome shows a toast and keeps the local state.
                connection.setDoOutput(true);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                JSONObject body = new JSONObject();
                body.put("resetCode", resetCode);
                body.put("confirmText", confirmationPhrase);
                try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
                    writer.write(body.toString());
                }
                int code = connection.getResponseCode();
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        code == HttpURLConnection.HTTP_OK
                                ? connection.getInputStream() : connection.getErrorStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) response.append(line);
                reader.close();
                JSONObject json = new JSONObject(response.toString());
                if (code != HttpURLConnection.HTTP_OK || !json.optBoolean("ok")) {
                    throw new Exception(json.optString("error", "Reset failed (HTTP " + code + ")"));
                }
                // Clear the cached activation before restarting into first-run setup.
                mSecurePrefs.edit()
                        .putBoolean(KEY_ACTIVATED, false)
                        .remove(KEY_LICENSE_KEY)
                        .remove(KEY_TRIAL_MODE)
                        .commit();
                // commit, unlike apply, writes to disk synchronously on this thread, so the
                // cleared flags are saved before restartAppProcess ends the process.
                runOnUiThread(() -> {
                    Toast.makeText(this, "Classroom reset. Restarting app for first-run setup...",
                            Toast.LENGTH_LONG).show();
                    restartAppProcess();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    mLoadingSpinner.setVisibility(View.GONE);
                    Toast.makeText(this, "Reset failed: " + error.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    // ==========================================
    // APK & SYSTEM HELPERS
    // ==========================================

    private boolean wasAPKUpdated() {
        // The saved value defaults to 0 and the fallback is 1 when the package lookup fails, so
        // the first run always counts as updated.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE);
        long previousUpdateTime = prefs.getLong("NODEJS_MOBILE_APK_LastUpdateTime", 0);
        long lastUpdateTime = 1;
        PackageInfo packageInfo;
        try {
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastUpdateTime != previousUpdateTime;
    }

    private void saveLastUpdateTime() {
        // Uses the same fallback of 1 as wasAPKUpdated. In that case the two values match on the
        // next launch and no copy happens.
        long lastUpdateTime = 1;
        PackageInfo packageInfo;
        try {
            packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("NODEJS_MOBILE_PREFS", Context.MODE_PRIVATE).edit();
        editor.putLong("NODEJS_MOBILE_APK_LastUpdateTime", lastUpdateTime);
        editor.apply();
    }

    private static boolean deleteFolderRecursively(File file) {
        // Returns true only if every child and the folder itself were deleted. A null child
        // listing throws inside the try and returns false.
        try {
            boolean res = true;
            if (file.isDirectory()) {
                for (File childFile : file.listFiles()) {
                    res &= deleteFolderRecursively(childFile);
                }
            }
            res &= file.delete();
            return res;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            // The assets API cannot tell files from folders, so an entry with no listed children
            // is copied as a file and anything else is recursed into.
            String[] files = assetManager.list(fromAssetPath);
            boolean res = true;
            if (files.length == 0) {
                res &= copyAsset(assetManager, fromAssetPath, toPath);
            } else {
                new File(toPath).mkdirs();
                for (String file : files)
                    res &= copyAssetFolder(assetManager, fromAssetPath + "/" + file, toPath + "/" + file);
            }
            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        // The output stream is opened before the mkdirs call below, so the parent folder must
        // already exist; copyAssetFolder creates it before recursing.
        try (InputStream in = assetManager.open(fromAssetPath);
             OutputStream out = new FileOutputStream(toPath)) {
            new File(toPath).getParentFile().mkdirs();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ==========================================
    // SERVER UPDATE
    // ==========================================

    private void checkForUpdates() {
        // Fetches version.json from the Hub and compares its version with the local package.json.
        // When the remote is newer it asks the user before downloading. Errors arrive as an
        // "error" key and are shown as a toast.
        String baseUrl = getHubUrl();
        mUpdateProgressLayout.setVisibility(View.VISIBLE);
        mTvUpdateProgressStatus.setText("Connecting to Hub to check for updates...");
        mUpdateProgressBar.setIndeterminate(true);

        new Thread(() -> {
            JSONObject versionData = null;
            try {
                URL url = new URL(baseUrl + "/downloads/version.json");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                    reader.close();
                    versionData = new JSONObject(sb.toString());
                } else {
                    String errTxt = "Failed to connect to update server.";
                    versionData = new JSONObject();
                    versionData.put("error", errTxt);
                }
            } catch (Exception e) {
                try { 
                    versionData = new JSONObject(); 
                    versionData.put("error", e.getMessage()); 
                } catch (Exception ex) {}
            }

            final JSONObject updateInfo = versionData;
            runOnUiThread(() -> {
                // Only a version object without an "error" key reaches the comparison. A missing
                // remote version defaults to 13.1.0, which counts as up to date against the
                // built-in default.
                if (updateInfo != null && !updateInfo.has("error")) {
                    String remoteVersion = updateInfo.optString("version", "13.1.0");
                    String localVersion = "13.1.0";
                    try {
                        String nodeDir = getApplicationContext().getFilesDir().getAbsolutePath() + "/nodejs-project";
                        File pkgFile = new File(nodeDir, "package.json");
                        if (pkgFile.exists()) {
                            FileInputStream fis = new FileInputStream(pkgFile);
                            byte[] buf = new byte[(int) pkgFile.length()];
                            fis.read(buf);
                            fis.close();
                            localVersion = new JSONObject(new String(buf, "UTF-8")).optString("version", "13.1.0");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing local version: " + e.getMessage());
                    }

                    // A negative compareVersions result is treated as "the local version is
                    // older", which leads to the update prompt.
                    boolean serverUpdateNeeded = UpdateManager.compareVersions(localVersion, remoteVersion) < 0;

                    if (!serverUpdateNeeded) {
                        mUpdateProgressLayout.setVisibility(View.GONE);
                        Toast.makeText(this, "Classroom Server is up to date! (v" + localVersion + ")", Toast.LENGTH_LONG).show();
                    } else {
                        mUpdateProgressLayout.setVisibility(View.GONE);
                        // Ask before applying: the new server code only runs
                        // after the app restarts, which briefly takes the
                        // classroom server offline.
                        String finalLocalVersion = localVersion;
                        new AlertDialog.Builder(this)
                            .setTitle("Server update available")
                            .setMessage("Classroom Server v" + remoteVersion + " is available (you have v"
                                    + finalLocalVersion + "). The server will restart after the update. Update now?")
                            .setPositiveButton("Update Now", (d, w) -> {
                                mUpdateProgressLayout.setVisibility(View.VISIBLE);
                                mTvUpdateProgressStatus.setText("Downloading v" + remoteVersion + "...");
                                downloadServerUpdate(baseUrl);
                            })
                            .setNegativeButton("Later", null)
                            .show();
                    }
                } else {
                    mUpdateProgressLayout.setVisibility(View.GONE);
                    String errVal = updateInfo != null ? updateInfo.optString("error") : "Check update failed";
                    Toast.makeText(this, errVal, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    private void downloadServerUpdate(String baseUrl) {
        // Switches the bar to determinate mode at zero before the download thread starts reporting
        // percentages.
        mUpdateProgressBar.setIndeterminate(false);
        mUpdateProgressBar.setProgress(0);

        new Thread(() -> {
            String errorMsg = "";
            try {
                URL url = new URL(baseUrl + "/downloads/uplay-server.zip");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();

                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // The content length is -1 when the server does not send it. In that case the
                    // progress updates below are skipped and only the final result is shown.
                    int fileSize = conn.getContentLength();
                    File tmpZipFile = new File(getApplicationContext().getFilesDir(), "update_temp.zip");
                    try (InputStream inputStream = conn.getInputStream();
                         OutputStream outputStream = new FileOutputStream(tmpZipFile)) {
                        byte[] buffer = new byte[4096];
                        long totalRead = 0;
                        int read;
                        int lastProgress = -1;

                        while ((read = inputStream.read(buffer)) != -1) {
                            totalRead += read;
                            if (fileSize > 0) {
                                // The percentage is integer math on a long: 500000 of 2000000
                                // bytes gives 25. The UI is updated only when the value changes,
                                // so at most 101 updates are posted.
                                int currentProgress = (int) ((totalRead * 100) / fileSize);
                                if (currentProgress != lastProgress) {
                                    lastProgress = currentProgress;
                                    runOnUiThread(() -> {
                                        mUpdateProgressBar.setProgress(currentProgress);
                                        mTvUpdateProgressStatus.setText("Downloading: " + currentProgress + "%");
                                    });
                                }
                            }
                            outputStream.write(buffer, 0, read);
                        }

                        outputStream.flush();
                    }

                    // Extraction starts after the file streams are closed. If it throws, the temp
                    // file is left on disk and the exception text is reported.
                    extractZipUpdate(tmpZipFile);
                    tmpZipFile.delete();
                    errorMsg = "success";
                } else {
                    errorMsg = "Server returned HTTP " + conn.getResponseCode();
                }
            } catch (Exception e) {
                errorMsg = e.toString();
            }

            final String finalError = errorMsg;
            runOnUiThread(() -> {
                mUpdateProgressLayout.setVisibility(View.GONE);
                if (finalError.equals("success")) {
                    // A relaunch into a fresh process starts the runtime on the updated files.
                    Toast.makeText(this, "Classroom server updated. Restarting app to apply it...", Toast.LENGTH_LONG).show();
                    restartAppProcess();
                } else {
                    Toast.makeText(this, "Update error: " + finalError, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }

    /**
     * Safely extract hub zip archive (strip top-level 'classroom/' folder),
     * preventing path traversal.
     */
    private void extractZipUpdate(File zipFile) throws IOException {
        // Entries are written over the existing project folder without removing old files. The new
        // code runs only after restartAppProcess starts a fresh node runtime.
        final String destPath = getApplicationContext().getFilesDir().getAbsolutePath() + "/nodejs-project";
        File destDir = new File(destPath);
        if (!destDir.exists()) destDir.mkdirs();
        // The canonical destination is computed once; each entry's canonical path must start with
        // it plus a separator.
        final String destCanonical = destDir.getCanonicalPath();

        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();
                // A leading "classroom/" is stripped so the archive's top folder maps onto
                // nodejs-project. The bare folder entry becomes empty and is skipped.
                if (name.startsWith("classroom/")) name = name.substring("classroom/".length());
                if (name.isEmpty()) {
                    zis.closeEntry();
                    continue;
                }

                File outFile = new File(destPath, name);
                // Path traversal safeguard
                if (!outFile.getCanonicalPath().startsWith(destCanonical + File.separator)) {
                    throw new IOException("Zip Slip vulnerability detected!");
                }

                // Directory entries only create folders. File entries create their parent folders
                // first, because entries may arrive in any order.
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = zis.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Implemented in the JNI library loaded above. It is called once per process from
     * startNodeServerInThread and blocks its thread until node::Start returns.
     */
    public native int startNodeWithArguments(String[] arguments);
}
