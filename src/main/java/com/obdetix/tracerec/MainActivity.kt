/*
 * Hosts the recorder's single screen, a Compose pager with home, gallery and settings pages, and
 * the control path that turns a start request into a running ScreenRecorder foreground service. A
 * start passes through recordingStart, which checks the license, stream URL, Shizuku, camera,
 * audio, notification and overlay permissions in turn, then checkDirRecord and proceedRecording,
 * which asks for screen-capture consent and hands the result to doStartService. The activity binds
 * to the service through mConnection and registers an ActivityBinder; its callbacks set
 * recordingState, and that Compose state drives the UI, the floating widget and the watermark
 * overlay. Screen-off and unlock receivers stop a recording when the screen turns off and offer to
 * resume it after unlock, while a background loop deletes old recordings.
 */
package com.obdetix.tracerec

import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.Display
import android.view.Surface
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdetix.tracerec.GlobalProperties.DarkThemeProperty
import com.obdetix.tracerec.GlobalProperties.PropertiesBoolean
import com.obdetix.tracerec.GlobalProperties.PropertiesInt
import com.obdetix.tracerec.GlobalProperties.PropertiesString
import com.obdetix.tracerec.GlobalProperties.ResolutionProperty
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import rikka.shizuku.Shizuku
import kotlin.system.exitProcess

/**
 * Preferences are read both through GlobalProperties and directly by key string from the
 * "CaptureCapPreferences" file; onCreate tests GlobalProperties key names against that file to
 * detect a first run.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var appSettings: GlobalProperties
    private var disableAnimations: Boolean = false
    private lateinit var activityProjectionManager: MediaProjectionManager
    /**
     * Makes the screen and unlock receivers register once per instance. The first onResume sets
     * it, nothing here clears it, and onDestroy unregisters both receivers.
     */
    private var receiversRegistered = false
    private var dialog: AlertDialog? = null
    /**
     * Null until onServiceConnected runs, so calls made through ?. do nothing before binding
     * completes.
     */
    private var recordingBinder: ScreenRecorder.RecordingBinder? = null
    private var screenRecorderStarted: Boolean = false
    /**
     * Compose state read by MainAppLayout: a nonzero value scrolls the pager to settings and
     * highlights the stream URL entry. recordingStart writes the current time in milliseconds, so
     * each request is a new value that relaunches the LaunchedEffect keyed on it.
     */
    var jumpToSettingsToken by mutableStateOf(0L)
        private set
    private var recordMicrophone: Boolean = false
    private var recordPlayback: Boolean = false
    private var saveStreamToFile: Boolean = false
    private var recordStream: Boolean = false

    /**
     * Compose state that the service updates through ActivityBinder and the UI handlers also set
     * directly. Overlay and receiver logic treat IN_PROGRESS and PAUSED together as recording.
     */
    private var recordingState by mutableStateOf(ActionState.RECORDING_STOPPED)
    /**
     * Set when recordingStart has to bind first; onServiceConnected clears it and calls
     * recordingStart again once the binder exists.
     */
    private var serviceToRecording: Boolean = false
    private var watermarkOverlayController: VideoOverlayController? = null
    private var floatingWidgetController: FloatingWidgetController? = null
    private var floatingAlertController: FloatingAlertController? = null
    /**
     * True between onResume and onStop. The floating widget is shown only while this is false,
     * that is, while the activity is out of view.
     */
    private var isMainActivityInForeground: Boolean = false
    /**
     * Marks that a recording should be offered for resume after unlock. The screen-off receiver
     * sets it before stopping, the start paths set it, and stops made with the screen on clear it.
     */
    private var wasRecordingBeforeScreenOff = false
    private var screenStateReceiver: BroadcastReceiver? = null
    /**
     * Set while the screen-capture consent screen is up. onResume skips its overlay work and
     * onNewIntent skips a start while it is set; it clears 400 ms after the consent result.
     */
    private var isRequestingPermission = false
    private var userPresentReceiver: BroadcastReceiver? = null
    /**
     * Set from the screen-off-resume extra in onNewIntent. Together with isRestoringInForeground
     * it decides whether the task goes to the back once capture starts.
     */
    private var isRestoringFromScreenOff = false
    private var isRestoringInForeground = false
    /**
     * Held in a field because SharedPreferences keeps listeners only weakly; a listener with no
     * other reference could be collected and stop firing.
     */
    private var floatingControlsListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    // Shizuku settings
    private var enableShizuku = false
    /**
     * Shizuku switches refreshed by updateRecordModeData. recordingStart uses them to decide
     * whether phone-call capture needs Shizuku running and permitted.
     */
    private var shizukuRecordPhoneCall = false
    private var shizukuAutoManage = false
    private var shizukuAutoManageKey = ""
    private var serviceIntent: Intent? = null
    /**
     * Main-thread handler for the delayed flag reset and the delayed moveTaskToBack after the
     * consent result.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Makes the start action in the launch intent take effect only once per activity instance,
     * even though onStart runs on every return to the foreground.
     */
    private var stateActivated = false
    private var recordOnlyAudio: Boolean = false
    /**
     * Default display, read in onCreate and again in doStartService. recordingStart uses its
     * rotation to pick landscape or portrait for the camera check.
     */
    private lateinit var display: Display

    /**
     * Public entry that rereads the recording switches; it only delegates to updateRecordModeData.
     */
    fun updateRecordButtonConditions() {
        updateRecordModeData()
    }

    /**
     * Copies the stored switches into the fields that recordingStart and the overlay logic use,
     * then corrects two combinations that the device or the settings can't satisfy.
     */
    private fun updateRecordModeData() {
        recordMicrophone = appSettings.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, false)
        recordPlayback = appSettings.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_PLAYBACK, false)
        disableAnimations = appSettings.getBooleanProperty(PropertiesBoolean.DISABLE_ANIMATIONS, false)
        recordStream = appSettings.getBooleanProperty(PropertiesBoolean.CHECK_STREAM, false)
        saveStreamToFile = appSettings.getBooleanProperty(PropertiesBoolean.STREAM_SAVE_TO_FILE, false)
        // Playback capture needs Android 10 (API 29). Below that, playback and streaming are both
        // switched off in the fields only; onCreate persists the playback part.
        if (recordPlayback && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            recordPlayback = false
            recordStream = false
        }
        recordOnlyAudio = appSettings.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false)
        enableShizuku = appSettings.getBooleanProperty(PropertiesBoolean.SHIZUKU_ENABLE, false)
        shizukuRecordPhoneCall = appSettings.getBooleanProperty(PropertiesBoolean.SHIZUKU_RECORD_PHONECALL, false)
        shizukuAutoManage = appSettings.getBooleanProperty(PropertiesBoolean.SHIZUKU_AUTO_MANAGE, false)
        shizukuAutoManageKey = appSettings.getStringProperty(PropertiesString.SHIZUKU_AUTH_KEY, "")
        // Audio-only mode with no audio source falls back to video. For example, mic off, playback
        // off and no Shizuku call recording give recordOnlyAudio false. Only the field changes;
        // doStartService and proceedRecording read the stored RECORD_MODE instead.
        if (recordOnlyAudio && !recordPlayback && !recordMicrophone && (!enableShizuku || !shizukuRecordPhoneCall)) recordOnlyAudio = false
    }

    /**
     * Starts ScreenRecorder as a foreground service. With a projection result, the binder gets it
     * first through setPreStart and the same code and Intent also travel as extras. With null, as
     * on the audio-only path of proceedRecording, no projection data is sent.
     */
    fun doStartService(resultCode: Int, projectionIntent: Intent?) {
        display = (baseContext.getSystemService(DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        if (projectionIntent != null) {
            recordingBinder?.setPreStart(resultCode, projectionIntent)
        }
        updateRecordModeData()
        updateRecordButtonConditions()
        // The Intent is reused across calls; doBindService replaces it on every bind.
        if (serviceIntent == null) serviceIntent = Intent(this@MainActivity, ScreenRecorder::class.java)
        // RECORD_MODE true selects ACTION_START_NOVIDEO, false selects ACTION_START.
        if (!appSettings.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false)) serviceIntent!!.action = ScreenRecorder.ACTION_START
        else serviceIntent!!.action = ScreenRecorder.ACTION_START_NOVIDEO

        if (projectionIntent != null) {
            serviceIntent!!.putExtra("extra_result_code", resultCode)
            serviceIntent!!.putExtra("extra_result_data", projectionIntent)
        }
        // On API 26+ a service started this way must call startForeground soon after, or the
        // system stops it.
        startForegroundService(serviceIntent)
    }

    /**
     * BIND_AUTO_CREATE creates the service if it isn't running, so binding alone brings it up; the
     * binder arrives later in mConnection.onServiceConnected.
     */
    fun doBindService() {
        serviceIntent = Intent(this@MainActivity, ScreenRecorder::class.java)
        bindService(serviceIntent, mConnection, BIND_AUTO_CREATE)
    }

    /**
     * Unbinds only once a binder has arrived, because unbindService throws for a connection that
     * was never bound.
     */
    fun doUnbindService() {
        if (recordingBinder != null) unbindService(mConnection)
    }

    /**
     * Receivers and overlays are removed before super.onDestroy. A service that was started keeps
     * running after the unbind, because unbinding ends only a service that is bound and not
     * started.
     */
    override fun onDestroy() {
        unregisterScreenStateReceiver()
        userPresentReceiver?.let { unregisterUserPresentReceiver() }
        watermarkOverlayController?.hideOverlay()
        floatingWidgetController?.hideOverlay()
        floatingWidgetController = null
        doUnbindService()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate. The night-mode choice below is also
        // made before it, so the first frame is drawn in the right theme.
        installSplashScreen()
        display = (baseContext.getSystemService(DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        appSettings = GlobalProperties(baseContext)
        val sharedPrefs = baseContext.getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
        // First-run defaults are written only when a key is absent, so later user choices survive.
        if (!sharedPrefs.contains(appSettings.getBooleanPropertyName(PropertiesBoolean.DONT_NOTIFY_ON_FINISH))) appSettings.setBooleanProperty(PropertiesBoolean.DONT_NOTIFY_ON_FINISH, true)
        // An absent CUSTOM_QUALITY key marks a fresh install. This block then seeds quality scale
        // 3, 480p, mic and playback audio, 30 fps and 44100 Hz in one pass.
        if (!sharedPrefs.contains(appSettings.getBooleanPropertyName(PropertiesBoolean.CUSTOM_QUALITY))) {
            appSettings.setBooleanProperty(PropertiesBoolean.CUSTOM_QUALITY, true)
            appSettings.setIntProperty(PropertiesInt.QUALITY_SCALE, 3)
            appSettings.setResolution(ResolutionProperty._480P_)
            if (!sharedPrefs.contains(appSettings.getBooleanPropertyName(PropertiesBoolean.DONT_NOTIFY_ON_ROTATE))) appSettings.setBooleanProperty(PropertiesBoolean.DONT_NOTIFY_ON_ROTATE, true)
            // SOUND_CONTROL_NOTIFICATION is reset to false only if the key already exists; an
            // absent key stays absent.
            if (sharedPrefs.contains(appSettings.getBooleanPropertyName(PropertiesBoolean.SOUND_CONTROL_NOTIFICATION))) {
                appSettings.setBooleanProperty(PropertiesBoolean.SOUND_CONTROL_NOTIFICATION, false)
            }
            appSettings.setBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, true)
            appSettings.setBooleanProperty(PropertiesBoolean.CHECK_SOUND_PLAYBACK, true)
            // Default frame rate and sample rate
            appSettings.setBooleanProperty(PropertiesBoolean.CUSTOM_FPS, true)
            appSettings.setStringProperty(PropertiesString.FPS_VALUE, "30")
            appSettings.setBooleanProperty(PropertiesBoolean.CUSTOM_SAMPLE_RATE, true)
            appSettings.setStringProperty(PropertiesString.SAMPLE_RATE_VALUE, "44100")
        }

        // The language is applied before setContent so the first composition resolves strings in
        // the chosen locale; "system" is the fallback.
        val savedLangCode = sharedPrefs.getString("app_language", "system") ?: "system"
        LocaleHelper.applyAppLanguage(this, savedLangCode)

        // The theme is read with both flag values. If they disagree, the first is copied over the
        // second and the process exits, so the next launch starts with both values in agreement.
        val darktheme = appSettings.getDarkTheme(false)
        if (appSettings.getDarkTheme(true) != darktheme) {
            appSettings.setDarkTheme(true, darktheme)
            exitProcess(0)
        }
        // Night mode is forced only when the current configuration differs, because
        // setDefaultNightMode recreates activities whose mode changes; any other stored value
        // follows the system.
        when (darktheme) {
            DarkThemeProperty.DARK -> {
                if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }
            }
            DarkThemeProperty.LIGHT -> {
                if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_NO) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
            }
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val context = LocalContext.current
            // The composition keeps its own copy of the "darktheme" string, so a theme change made
            // in settings recolors the UI at once without a restart.
            val sharedPrefs = remember { context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE) }
            var darkThemePref by remember {
                mutableStateOf(sharedPrefs.getString("darktheme", "follow_system") ?: "follow_system")
            }

            // The listener is removed on dispose. The effect restarts only if sharedPrefs changes,
            // and remember keeps that object stable.
            DisposableEffect(sharedPrefs) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                    if (key == "darktheme") {
                        darkThemePref = sharedPrefs.getString("darktheme", "follow_system") ?: "follow_system"
                    }
                }
                sharedPrefs.registerOnSharedPreferenceChangeListener(listener)
                onDispose {
                    sharedPrefs.unregisterOnSharedPreferenceChangeListener(listener)
                }
            }

            val systemDark = isSystemInDarkTheme()
            val realDarkTheme = when (darkThemePref) {
                "dark" -> true
                "light" -> false
                else -> systemDark
            }
            
            MaterialTheme(
                colorScheme = if (realDarkTheme) darkColorScheme() else lightColorScheme()
            ) {
                MainAppLayout()
            }
        }
        // Persists the below-API-29 playback correction, which updateRecordModeData applies only
        // to fields.
        if (appSettings.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_PLAYBACK, false) && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) appSettings.setBooleanProperty(
            PropertiesBoolean.CHECK_SOUND_PLAYBACK,
            false
        )
        updateRecordModeData()
        updateRecordButtonConditions()
        setRecordMode(appSettings.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false))
        activityProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        if (watermarkOverlayController == null) watermarkOverlayController = VideoOverlayController(this@MainActivity)
        floatingAlertController = FloatingAlertController(this)

        val prefs = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
        floatingControlsListener = OnSharedPreferenceChangeListener { _, key ->
            if (key != "custom_floating_controls" && (key == null || !key.contains("custom_floating_controls", ignoreCase = true))) {
                return@OnSharedPreferenceChangeListener
            }
            val isEnabled = prefs.getBoolean(key, false)
            val canDrawOverlays = Settings.canDrawOverlays(this)
            val hideOnActive = sharedPrefs.getBoolean("hide_floating_on_recording", false)
            runOnUiThread {
                floatingWidgetController = getFloatingController()
                // The widget is shown only when it is enabled, the activity is out of view,
                // overlays are allowed, and the hide-while-recording option doesn't apply;
                // otherwise it is hidden. Example: enabled, in the background, hideOnActive true
                // and a paused recording give hide.
                val isRecording = recordingState == ActionState.RECORDING_IN_PROGRESS || recordingState == ActionState.RECORDING_PAUSED
                if (isEnabled && !isMainActivityInForeground && (!hideOnActive || !isRecording) && canDrawOverlays) {
                    floatingWidgetController?.showOverlay(isRecording, recordingState == ActionState.RECORDING_PAUSED)
                } else {
                    floatingWidgetController?.hideOverlay()
                }
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(floatingControlsListener)

        // Trial data is refreshed on each create. An expired trial only gets a toast here, because
        // the gate at start time is checkAccessAndProceed. With one day or less left, the
        // activation dialog opens at launch.
        LicenseHelper.initOrUpdateTrial(this)
        if (LicenseHelper.isTrialExpired(this)) {
            Toast.makeText(this, R.string.trial_expired_toast, Toast.LENGTH_LONG).show()
        } else {
            val remainingDays = LicenseHelper.getRemainingDays(this)
            if (remainingDays <= 1) {
                Toast.makeText(this, R.string.trial_expiring_soon_toast, Toast.LENGTH_LONG).show()
                LicenseHelper.showActivationDialog(this) {}
            }
        }

        // Starts the periodic cleanup loop on the IO dispatcher, bound to the activity's lifecycle
        // scope.
        startClearFile()

        floatingWidgetController = getFloatingController()
    }

    /**
     * Handles a start request sent to the existing instance, such as a tap on the resume
     * notification.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.action == ACTION_ACTIVITY_START_RECORDING) {
            // Clearing the action keeps onStart or a later delivery from acting on the same Intent
            // again.
            intent.action = null
            // isRestoringInForeground records whether the activity was already visible when the
            // request arrived.
            isRestoringFromScreenOff = intent.getBooleanExtra("extra_from_screen_off_resume", false)
            isRestoringInForeground = isMainActivityInForeground
            // The start is ignored while the consent screen is up or while a recording isn't fully
            // stopped.
            if (!isRequestingPermission && recordingState == ActionState.RECORDING_STOPPED) {
                recordingStart()
            }
        }
    }

    /**
     * Gets or creates the floating controller and applies the stored opacity on the main thread,
     * so any thread may call it.
     */
    fun updateFloatingOpacity() {
        runOnUiThread {
            floatingWidgetController = getFloatingController()
            floatingWidgetController?.updateOpacity()
        }
    }

    /**
     * Three-page pager (home, gallery, settings) with a bottom bar, plus a full-screen preview
     * drawn over the pager when a file is opened. The home and gallery pages share the gallery
     * view model, so both see the same file list and the same deletes.
     */
    @Composable
    fun MainAppLayout(modifier: Modifier = Modifier) {
        val pagerState = rememberPagerState(initialPage = 0, pageCount = { 3 })
        val coroutineScope = rememberCoroutineScope()

        // Keyed on the token, so each new nonzero value scrolls to page 2; zero, the reset value,
        // does nothing.
        LaunchedEffect(jumpToSettingsToken) {
            if (jumpToSettingsToken > 0) {
                coroutineScope.launch { pagerState.scrollToPage(2) }
            }
        }

        val galleryViewModel: GalleryViewModel = viewModel()
        val state by galleryViewModel.uiState.collectAsState()
        val previewFile = remember { mutableStateOf<String?>(null) }
        val previewFiles = remember { mutableStateOf<List<String>>(emptyList()) }
        val isCurrentlyRecording = recordingState == ActionState.RECORDING_IN_PROGRESS || recordingState == ActionState.RECORDING_PAUSED
        val elapsedTime = remember { mutableLongStateOf(0L) }

        LaunchedEffect(Unit) {
            galleryViewModel.refresh()
        }

        // Updates the elapsed time every 500 ms while recording, from the service's start stamp on
        // the elapsedRealtime clock: a start of 10,000 and a now of 15,500 give 5,500 ms. A change
        // of recordingState cancels the loop and restarts the effect.
        LaunchedEffect(recordingState) {
            // A paused recording keeps its last value on screen; only stopped or ended resets it
            // to zero.
            if (recordingState != ActionState.RECORDING_IN_PROGRESS) {
                if (recordingState == ActionState.RECORDING_STOPPED || recordingState == ActionState.RECORDING_ENDED) {
                    elapsedTime.longValue = 0L
                }
                return@LaunchedEffect
            }
            while (isActive) {
                val start = recordingBinder?.timeStart ?: 0L
                // A zero start means the service hasn't stamped a start yet, so the previous value
                // stays on screen.
                if (start > 0L) {
                    elapsedTime.longValue = SystemClock.elapsedRealtime() - start
                }
                delay(500L)
            }
        }

        Scaffold(
            modifier = modifier.fillMaxSize(),
            bottomBar = {
                if (previewFile.value == null) {
                    // The bar is hidden while a preview is open, so the preview takes the whole
                    // screen.
                    NavigationBar(
                        modifier = Modifier.height(80.dp),
                        windowInsets = WindowInsets(0, 0, 0, 0)
                    ) {
                        NavigationBarItem(
                            selected = pagerState.currentPage == 0,
                            onClick = {
                                coroutineScope.launch { pagerState.animateScrollToPage(0) }
                            },
                            icon = { Icon(Icons.Default.Home, contentDescription = null) },
                            label = { Text(application.getString(R.string.nav_home)) }
                        )
                        NavigationBarItem(
                            selected = pagerState.currentPage == 1,
                            onClick = {
                                coroutineScope.launch { pagerState.animateScrollToPage(1) }
                            },
                            icon = { Icon(Icons.Default.Folder, contentDescription = null) },
                            label = { Text(application.getString(R.string.nav_gallery)) }
                        )
                        NavigationBarItem(
                            selected = pagerState.currentPage == 2,
                            onClick = {
                                coroutineScope.launch { pagerState.animateScrollToPage(2) }
                            },
                            icon = { Icon(Icons.Default.Settings, contentDescription = null) },
                            label = { Text(application.getString(R.string.settings_title)) }
                        )
                    }
                }
            }
        ) { innerPadding ->
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
            ) { page ->
                when (page) {
                    0 -> {
                        // The home page lists at most the first 10 gallery items, by display name.
                        val recentFiles = state.items.map { it.displayName }.take(10)
                        // onStop ends the service and sets STOPPED at once, without waiting for
                        // the service callback, then refreshes the gallery so the new file
                        // appears. onPause switches between paused and in progress in the same
                        // direct way.
                        HomeScreen(
                            isRecording = isCurrentlyRecording,
                            isPaused = recordingState == ActionState.RECORDING_PAUSED,
                            elapsedTimeMs = elapsedTime.longValue,
                            recentFiles = recentFiles,
                            onStart = {
                                wasRecordingBeforeScreenOff = true
                                handleRecordAction(false)
                            },
                            onStop = {
                                wasRecordingBeforeScreenOff = false
                                recordingBinder?.stopService()
                                recordingState = ActionState.RECORDING_STOPPED
                                coroutineScope.launch { galleryViewModel.refresh() }
                            },
                            onPause = {
                                if (recordingState == ActionState.RECORDING_PAUSED) {
                                    recordingBinder?.recordingResume()
                                    recordingState = ActionState.RECORDING_IN_PROGRESS
                                } else if (recordingState == ActionState.RECORDING_IN_PROGRESS) {
                                    recordingBinder?.recordingPause()
                                    recordingState = ActionState.RECORDING_PAUSED
                                }
                            },
                            onOpenGallery = {
                                coroutineScope.launch { pagerState.animateScrollToPage(1) }
                            },
                            onRefresh = { galleryViewModel.refresh() },
                            onOpenFile = { displayName ->
                                val item = state.items.firstOrNull { it.displayName == displayName }
                                if (item != null) {
                                    // Items are matched by display name, so with duplicate names
                                    // the first matching item opens; the whole gallery list
                                    // becomes the preview's swipe set.
                                    previewFile.value = item.filePath
                                    previewFiles.value = state.items.map { it.filePath }
                                }
                            },
                            onShareFile = { displayName ->
                                val item = state.items.firstOrNull { it.displayName == displayName }
                                if (item != null) {
                                    // Sharing uses the same first-match-by-name lookup as opening.
                                    ShareHelper.shareVideo(this@MainActivity, item.filePath)
                                }
                            },
                            onDeleteFile = { displayName ->
                                val item = state.items.firstOrNull { it.displayName == displayName }
                                if (item != null) {
                                    // Request and confirm run back to back, so the file is deleted
                                    // without a separate confirmation from this screen.
                                    galleryViewModel.requestDelete(item.filePath)
                                    galleryViewModel.confirmDelete()
                                }
                            }
                        )
                    }
                    1 -> {
                        GalleryScreen(
                            onOpenPreview = { path, files ->
                                previewFile.value = path
                                previewFiles.value = files
                            },
                            galleryViewModel = galleryViewModel,
                            isActive = pagerState.currentPage == 1
                        )
                    }
                    2 -> {
                        // The highlight is requested only while a jump token is pending. The token
                        // is cleared while this page composes, so a later visit shows no
                        // highlight.
                        val highlightKey = if (jumpToSettingsToken > 0L) "stream_url_setting" else ""
                        SettingsScreen(
                            highlightKey = highlightKey,
                            onChooseDir = { isAudio -> chooseDir(false, isAudio) }
                        )
                        jumpToSettingsToken = 0L
                    }
                }
            }
            val currentPreview = previewFile.value
            if (currentPreview != null) {
                // An empty list falls back to the single current file, so the preview always has
                // one entry to show.
                val previewList = previewFiles.value.ifEmpty { listOf(currentPreview) }
                EmbeddedVideoPreviewScreen(
                    currentPreview,
                    previewList,
                    { newPath -> previewFile.value = newPath },
                    { previewFile.value = null },
                    {
                        // The third callback closes the preview and returns to the gallery page.
                        previewFile.value = null
                        coroutineScope.launch { pagerState.animateScrollToPage(1) }
                    },
                    contentResolver,
                    appSettings
                )
            }
        }
    }

    /**
     * Runs onProceed at once when the license is activated or the trial is still running. An
     * expired trial opens the activation dialog, which gets onProceed as its callback. Example: 2
     * days left shows the warning toast and then proceeds; 5 days left proceeds silently.
     */
    fun checkAccessAndProceed(context: Context, onProceed: () -> Unit) {
        LicenseHelper.initOrUpdateTrial(context)
        if (LicenseHelper.isActivated(context)) {
            onProceed()
        } else {
            if (!LicenseHelper.isTrialExpired(context)) {
                val remainingDays = LicenseHelper.getRemainingDays(context)
                if (remainingDays <= 3) {
                    LicenseHelper.showTrialWarningToast(context, remainingDays)
                }
                onProceed()
            } else {
                LicenseHelper.showActivationDialog(context) {
                    onProceed()
                }
            }
        }
    }

    /**
     * The interval passed is 2 × 60 × 60 × 1000 = 7,200,000 ms.
     */
    fun startClearFile() {
        lifecycleScope.launch(Dispatchers.IO) {
            ClearFileLoop(applicationContext, this@MainActivity, 2 * 60 * 60 * 1000L).run(this)
        }
    }

    /**
     * Reads the cleanup period (7 days by default) and the video folder. A period of 0 or less, or
     * a folder still at the "None" or "NULL" placeholder, skips cleanup. The work runs on a new
     * plain thread.
     */
    fun clearFile() {
        val prefs = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
        val cleanupDays = prefs.getInt("file_cleanup_cycle", 7)
        val globalProp = GlobalProperties(this)
        val folderPath = globalProp.getStringProperty(PropertiesString.FOLDER_PATH, "None") ?: "None"
        if (cleanupDays > 0 && folderPath != "None" && folderPath != "NULL") {
            java.lang.Thread { clearFileWork(cleanupDays, folderPath, this) }.start()
        }
    }

    /**
     * Deletes matching media files older than the retention window from the video folder, which is
     * either a document-tree URI or a file path, then reports the count on the UI thread. Any
     * exception ends the pass quietly, and deletes already made are kept.
     */
    private fun clearFileWork(cleanupDays: Int, folderPath: String, activity: MainActivity) {
        try {
            val currentTime = System.currentTimeMillis()
            // The whole retention window. Example: 7 days gives 604,800,000 ms, and files older
            // than that are deleted.
            val retentionMs = cleanupDays * 24 * 60 * 60 * 1000L
            var deletedCount = 0
            if (folderPath.startsWith("content://")) {
                val treeUri = android.net.Uri.parse(folderPath)
                val dir = androidx.documentfile.provider.DocumentFile.fromTreeUri(activity.applicationContext, treeUri)
                if (dir != null && dir.exists() && dir.isDirectory) {
                    for (file in dir.listFiles()) {
                        val name = file.name ?: ""
                        if (file.isFile && isCleanupCandidate(name)) {
                            val mtime = file.lastModified()
                            // DocumentFile reports 0 when the time is unknown, so such files are
                            // kept rather than treated as very old.
                            if (mtime > 0L && (currentTime - mtime) > retentionMs) {
                                if (file.delete()) deletedCount++
                            }
                        }
                    }
                }
            } else {
                val directory = File(folderPath)
                if (directory.exists() && directory.isDirectory) {
                    directory.listFiles()?.forEach { file ->
                        val name = file.name
                        if (file.isFile && isCleanupCandidate(name)) {
                            val mtime = file.lastModified()
                            // Example with 7 days: a file modified 8 days ago is 691,200,000 ms
                            // old, above 604,800,000, and is deleted; a file 6 days old stays.
                            if ((currentTime - mtime) > retentionMs) {
                                if (file.delete()) deletedCount++
                            }
                        }
                    }
                }
            }
            if (deletedCount > 0) {
                activity.runOnUiThread {
                    val msg = activity.application.getString(R.string.file_cleanup_count_toast, deletedCount)
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                }
            }
        } catch (_: Exception) {
            // Silently handle
        }
    }

    /**
     * A file qualifies only if its name starts with six digits and ends in .mp4, .m4a, .aac or
     * .mkv, with the extension matched in any case. Example: "240101_clip.MP4" qualifies, while
     * "clip.mp4" and "240101.txt" don't.
     */
    private fun isCleanupCandidate(name: String): Boolean {
        val lower = name.lowercase()
        val matchesTimestamp = name.matches(Regex("^\\d{6}.*"))
        val isMedia = lower.endsWith(".mp4") || lower.endsWith(".m4a") || lower.endsWith(".aac") || lower.endsWith(".mkv")
        return matchesTimestamp && isMedia
    }

    /**
     * Toggle used by outside controls. A true argument stops the service and marks the state
     * stopped. False resumes a paused recording, starts a stopped one, and in any other state asks
     * the binder to pause, leaving recordingState to the service's recordingPause callback.
     */
    fun handleRecordAction(isPaused: Boolean = false) {
        if (isPaused) {
            recordingBinder?.stopService()
            recordingState = ActionState.RECORDING_STOPPED
            wasRecordingBeforeScreenOff = false
            floatingWidgetController?.updateRecordingState(false, false)
        } else {
            if (recordingState == ActionState.RECORDING_PAUSED) {
                recordingBinder?.recordingResume()
                recordingState = ActionState.RECORDING_IN_PROGRESS
            } else if (recordingState == ActionState.RECORDING_STOPPED) {
                recordingStart()
            } else {
                recordingBinder?.recordingPause()
            }
        }
    }

    fun setRecordMode(audioOnly: Boolean) {
        appSettings.setBooleanProperty(PropertiesBoolean.RECORD_MODE, audioOnly)
    }

    /**
     * Rereads the settings, marks the activity visible and registers the receivers once. The
     * overlay work below is skipped while isRequestingPermission is set.
     */
    override fun onResume() {
        super.onResume()
        updateRecordModeData()
        isMainActivityInForeground = true
        if (!receiversRegistered) {
            receiversRegistered = true
            registerScreenStateReceiver()
            registerUserPresentReceiver()
        }
        if (!isRequestingPermission) {
            // The floating widget is hidden while the activity itself is in view.
            floatingWidgetController?.hideOverlay()
            
            val canDrawOverlays = Settings.canDrawOverlays(this)
            // Without overlay permission the ringing alert has no overlay to dismiss it from, so
            // the sound is stopped and the alert view hidden when the activity comes up.
            if (AlertUtils.isRinging() && !canDrawOverlays) {
                AlertUtils.stopAlert(this)
                floatingAlertController?.hideRingingAlert()
            }

            val prefs = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
            // The watermark needs fine location and overlay permission. If either is missing, the
            // setting is turned off rather than left on with nothing shown.
            if (prefs.getBoolean("show_video_watermark", false)) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && Settings.canDrawOverlays(this)) {
                    runOnUiThread { showWatermarkOverlayWindow(true) }
                } else {
                    prefs.edit().putBoolean("show_video_watermark", false).apply()
                }
            }
            // Floating controls are switched off, with a toast, if overlay permission was revoked
            // while the activity was away.
            if (prefs.getBoolean("custom_floating_controls", false)) {
                if (!Settings.canDrawOverlays(this)) {
                    prefs.edit().putBoolean("custom_floating_controls", false).apply()
                    Toast.makeText(this, R.string.floating_permission_closed_toast, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    /**
     * Shows the ringing overlay; its dismiss callback stops the sound and removes the overlay.
     */
    fun showAlert() {
        floatingAlertController?.showRingingAlert {
            AlertUtils.stopAlert(this)
            floatingAlertController?.hideRingingAlert()
        }
    }

    /**
     * On leaving view, brings up the floating widget if it is enabled and allowed; the
     * hide-while-recording option suppresses it during a recording.
     */
    override fun onStop() {
        super.onStop()
        isMainActivityInForeground = false
        val prefs = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
        val isCustomEnabled = prefs.getBoolean("custom_floating_controls", false)
        val hideOnActive = prefs.getBoolean("hide_floating_on_recording", false)
        val isRecording = recordingState == ActionState.RECORDING_IN_PROGRESS || recordingState == ActionState.RECORDING_PAUSED
        if (isCustomEnabled && !isMainActivityInForeground && !(hideOnActive && isRecording)) {
            if (Settings.canDrawOverlays(this)) {
                runOnUiThread {
                    floatingWidgetController = getFloatingController()
                    floatingWidgetController?.showOverlay(isRecording, recordingState == ActionState.RECORDING_PAUSED)
                }
            }
        }
    }

    /**
     * With force set, the watermark shows even when nothing is recording; otherwise it shows only
     * while recording or paused. Nothing happens without overlay permission.
     */
    fun showWatermarkOverlayWindow(force: Boolean) {
        if (Settings.canDrawOverlays(this)) {
            val isRecording = recordingState == ActionState.RECORDING_IN_PROGRESS || recordingState == ActionState.RECORDING_PAUSED
            if (force || isRecording) {
                runOnUiThread {
                    if (watermarkOverlayController == null) watermarkOverlayController = VideoOverlayController(this@MainActivity)
                    watermarkOverlayController?.showOverlay()
                }
            }
        }
    }

    /**
     * Creates the controller on first use and caches it, so callers never handle null;
     * getFloatingController works the same way.
     */
    private fun getWatermarkController(): VideoOverlayController {
        return watermarkOverlayController ?: VideoOverlayController(this).also { watermarkOverlayController = it }
    }

    private fun getFloatingController(): FloatingWidgetController {
        return floatingWidgetController ?: FloatingWidgetController(this).also { floatingWidgetController = it }
    }

    /**
     * Main show/hide for the floating widget, posted to the main thread so service callbacks can
     * call it. A show request with the screen off returns early and leaves the widget as it is; a
     * hide request always goes on.
     */
    fun triggerFloatingControls(show: Boolean) {
        runOnUiThread {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            val isScreenOn = powerManager.isInteractive
            if (show && !isScreenOn) {
                return@runOnUiThread
            }

            val prefs = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
            val isCustomEnabled = prefs.getBoolean("custom_floating_controls", false)
            val hideOnActive = prefs.getBoolean("hide_floating_on_recording", false)
            val isRecording = recordingState == ActionState.RECORDING_IN_PROGRESS || recordingState == ActionState.RECORDING_PAUSED

            floatingWidgetController = getFloatingController()
            // Same rule as onStop: enabled, out of view, not suppressed during a recording, and
            // overlay permission granted. If any check fails, or show is false, a visible widget
            // is hidden.
            if (show && !isMainActivityInForeground && isCustomEnabled && !(hideOnActive && isRecording)) {
                if (Settings.canDrawOverlays(this)) {
                    floatingWidgetController?.showOverlay(isRecording, recordingState == ActionState.RECORDING_PAUSED)
                }
            } else {
                if (floatingWidgetController?.isShowing() == true) {
                    floatingWidgetController?.hideOverlay()
                }
            }
        }
    }

    /**
     * Registered once. The filter holds only ACTION_SCREEN_OFF, which can be received only by a
     * receiver registered at runtime, not one declared in the manifest.
     */
    private fun registerScreenStateReceiver() {
        if (screenStateReceiver == null) {
            screenStateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    when (intent?.action) {
                        Intent.ACTION_SCREEN_OFF -> {
                            // Turning the screen off ends an active or paused recording and sets
                            // the resume flag, so the unlock receiver can offer to start again.
                            if (recordingState == ActionState.RECORDING_IN_PROGRESS || recordingState == ActionState.RECORDING_PAUSED) {
                                wasRecordingBeforeScreenOff = true
                                floatingWidgetController?.hideOverlay()
                                recordingBinder?.stopService()
                                recordingState = ActionState.RECORDING_STOPPED
                            }
                        }
                        Intent.ACTION_SCREEN_ON -> {
                        }
                    }
                }
            }
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_OFF)

            // API 33 added the export flag argument; a NOT_EXPORTED receiver still gets system
            // broadcasts such as screen off.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(screenStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(screenStateReceiver, filter)
            }
        }
    }

    /**
     * Registered once for ACTION_USER_PRESENT, which the system sends when the user unlocks.
     */
    private fun registerUserPresentReceiver() {
        if (userPresentReceiver == null) {
            userPresentReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == Intent.ACTION_USER_PRESENT) {
                        val keyguardManager = context?.getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
                        val isLocked = keyguardManager?.isKeyguardLocked ?: false
                        
                        // Acts only after an unlock with the keyguard gone and a recording that
                        // the screen turning off had stopped. With overlay permission it shows the
                        // widget and opens ResumeDialogActivity; without it, it posts the resume
                        // notification.
                        if (!isLocked && wasRecordingBeforeScreenOff) {
                            val prefs = context?.getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
                                val isCustomEnabled = prefs?.getBoolean("custom_floating_controls", false) ?: false
                                val hideOnActive = prefs?.getBoolean("hide_floating_on_recording", false) ?: false
                                val isRecording = recordingState == ActionState.RECORDING_IN_PROGRESS || recordingState == ActionState.RECORDING_PAUSED
                                
                                if (Settings.canDrawOverlays(context)) {
                                    // Reuses the floating-controls conditions, with the
                                    // hide-while-recording option tested against the resume flag
                                    // instead of recordingState.
                                    if (isCustomEnabled && !isMainActivityInForeground && !(hideOnActive && wasRecordingBeforeScreenOff) && Settings.canDrawOverlays(context)) {
                                        floatingWidgetController?.showOverlay(true, recordingState == ActionState.RECORDING_PAUSED)
                                    }
                                    // NEW_TASK is required to start an activity from a receiver's
                                    // context; CLEAR_TOP reuses an existing instance of the
                                    // dialog.
                                    val intentToStart = Intent(context, ResumeDialogActivity::class.java)
                                    intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    context?.startActivity(intentToStart)
                                } else {
                                    showResumeNotification(context!!)
                                }
                        }
                    }
                }
            }
            val filter = IntentFilter(Intent.ACTION_USER_PRESENT)
            registerReceiver(userPresentReceiver, filter)
        }
    }

    /**
     * Posts a high-priority notification with a full-screen intent. It reopens MainActivity with
     * the start action and the screen-off-resume extra, and onNewIntent turns that into a new
     * start.
     */
    private fun showResumeNotification(context: Context) {
        val channelId = "screen_resume_channel"
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = android.app.NotificationChannel(
            channelId,
            application.getString(R.string.resume_notification_channel_name),
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = application.getString(R.string.resume_notification_channel_desc)
            // Creating a channel again with the same id is allowed and keeps the user's changes to
            // it; bypassing Do Not Disturb is requested along with it.
            setBypassDnd(true)
        }
        notificationManager.createNotificationChannel(channel)

        // SINGLE_TOP together with CLEAR_TOP sends the tap to the running instance's onNewIntent
        // instead of a new activity.
        val intent = Intent(context, MainActivity::class.java).apply {
            action = ACTION_ACTIVITY_START_RECORDING
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("extra_from_screen_off_resume", true)
        }
        // FLAG_IMMUTABLE is required on API 31+. FLAG_UPDATE_CURRENT replaces the extras of an
        // earlier pending intent with the same request code 0.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = androidx.core.app.NotificationCompat.Builder(context, channelId)
            .setContentTitle(application.getString(R.string.resume_notification_title))
            .setContentText(application.getString(R.string.resume_notification_text))
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
            .setCategory(androidx.core.app.NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(pendingIntent, true)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // The id is fixed, so a new resume notice replaces the previous one.
        notificationManager.notify(2002, notification)
    }

    /**
     * An unregister failure is logged and the field cleared, so a second call does nothing.
     */
    private fun unregisterScreenStateReceiver() {
        if (screenStateReceiver != null) {
            try {
                unregisterReceiver(screenStateReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            screenStateReceiver = null
        }
    }

    private fun unregisterUserPresentReceiver() {
        if (userPresentReceiver != null) {
            try {
                unregisterReceiver(userPresentReceiver)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            userPresentReceiver = null
        }
    }

    /**
     * Binds on each start until a binder arrives. A launch intent with the start action is
     * consumed once: its action is cleared and stateActivated blocks repeats.
     */
    override fun onStart() {
        super.onStart()
        if (recordingBinder == null) {
            doBindService()
        }
        val intent = getIntent()
        if (intent?.action == ACTION_ACTIVITY_START_RECORDING) {
            getIntent()?.action = null
            if (!stateActivated) {
                stateActivated = true
                recordingStart()
            }
        }
    }

    /**
     * Fills an unset video or audio folder ("NULL", "None" or empty) with the app's external files
     * directory, then goes on to the consent step. If that directory is unavailable, an empty
     * string is stored.
     */
    fun checkDirRecord(isAudio: Boolean) {
        val extDir = getExternalFilesDir(null)
        val extDirStr = extDir?.absolutePath ?: ""
        val videoDir = appSettings.getStringProperty(PropertiesString.FOLDER_PATH, "NULL") ?: "NULL"
        val audioDir = appSettings.getStringProperty(PropertiesString.FOLDER_AUDIO_PATH, "NULL") ?: "NULL"
        
        if (videoDir.contentEquals("NULL") || videoDir.contentEquals("None") || videoDir.isEmpty()) {
            appSettings.setStringProperty(PropertiesString.FOLDER_PATH, extDirStr)
        }
        if (audioDir.contentEquals("NULL") || audioDir.contentEquals("None") || audioDir.isEmpty()) {
            appSettings.setStringProperty(PropertiesString.FOLDER_AUDIO_PATH, extDirStr)
        }
        proceedRecording()
    }

    /**
     * Gate for a new recording. Each check that needs user action starts that action and returns.
     * The mic-record and notification permission results resume at checkDirRecord, and a new
     * binder resumes through onServiceConnected; the camera or Shizuku permission result needs a
     * fresh start request.
     */
    fun recordingStart() {
        checkAccessAndProceed(this) {
            recordStream = appSettings.getBooleanProperty(PropertiesBoolean.CHECK_STREAM, false)
            // Streaming needs a URL; with none set, the settings page opens with the URL entry
            // highlighted.
            if (recordStream) {
                val streamUrl = appSettings.getStringProperty(PropertiesString.STREAM_URL, "")
                if (streamUrl == "") {
                    Toast.makeText(this, R.string.stream_url_not_set_toast, Toast.LENGTH_LONG).show()
                    runOnUiThread {
                        jumpToSettingsToken = System.currentTimeMillis()
                    }
                    return@checkAccessAndProceed
                }
            }

            // Set before any permission check, so an unlock after a screen-off can offer to resume
            // this attempt.
            wasRecordingBeforeScreenOff = true
            val prefsBefore = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
            val isCustomEnabledBefore = prefsBefore.getBoolean("custom_floating_controls", false)
            val hideOnActiveBefore = prefsBefore.getBoolean("hide_floating_on_recording", false)
            // The widget takes its recording look before the service confirms. It is hidden
            // instead while the activity is visible or the hide option is on.
            if (isCustomEnabledBefore && Settings.canDrawOverlays(this)) {
                if (!isMainActivityInForeground && !hideOnActiveBefore) {
                    floatingWidgetController?.showOverlay(true, false)
                } else {
                    floatingWidgetController?.hideOverlay()
                }
            }

            // Without a binder the start waits for the connection; an active or paused recording
            // makes the call do nothing.
            if (recordingBinder == null) {
                serviceToRecording = true
                doBindService()
            } else if (recordingState == ActionState.RECORDING_IN_PROGRESS || recordingState == ActionState.RECORDING_PAUSED) {
                // Do nothing
            } else {
                // Rotations of 90 and 270 degrees count as landscape; for example, a phone turned
                // on its side reports ROTATION_90.
                val rotation = display.rotation
                val isLandscape = when (rotation) {
                    Surface.ROTATION_0, Surface.ROTATION_180 -> false
                    Surface.ROTATION_90, Surface.ROTATION_270 -> true
                    else -> false
                }
                val drawOverlay = appSettings.getBooleanProperty(PropertiesBoolean.DRAW_OVERLAY, false)

                // Shizuku call recording needs API 30+. If Shizuku isn't running, the user is told
                // to wait and, when auto-manage has a key, a start of Shizuku is tried; the
                // recording start itself isn't retried.
                if (enableShizuku && shizukuRecordPhoneCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!ShizukuConnectionHelper.shizukuAvailable()) {
                        Toast.makeText(this, R.string.shizuku_waiting, Toast.LENGTH_LONG).show()
                        updateRecordModeData()
                        if (shizukuAutoManage && shizukuAutoManageKey.isNotEmpty()) ShizukuConnectionHelper.startShizuku(this, shizukuAutoManageKey)
                        return@checkAccessAndProceed
                    }
                    // The listener removes itself when the Shizuku result arrives and only reports
                    // a denial, so a grant still needs another start request.
                    if (!ShizukuConnectionHelper.hasShizukuPermission(this)) {
                        Shizuku.addRequestPermissionResultListener(shizukuPermissionListener)
                        Shizuku.requestPermission(RecordingPermissionRequest.REQUEST_SHIZUKU.ordinal)
                        return@checkAccessAndProceed
                    }
                }

                // On API 29+ the camera permission is requested only when the overlay is enabled
                // and VideoOverlay has a camera item for the current orientation.
                if ((checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)) {
                    if (VideoOverlay.getCameraItem(baseContext, isLandscape) != null && drawOverlay) {
                        requestPermissions(arrayOf(android.Manifest.permission.CAMERA), RecordingPermissionRequest.REQUEST_CAMERA.ordinal)
                        return@checkAccessAndProceed
                    }
                }

                // RECORD_AUDIO is needed for mic capture, and also for playback capture on API
                // 29+.
                if (appSettings.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, false) || (appSettings.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_PLAYBACK, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) {
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), RecordingPermissionRequest.REQUEST_MICROPHONE_RECORD.ordinal)
                        return@checkAccessAndProceed
                    }
                }

                // POST_NOTIFICATIONS is a runtime permission from API 33 on.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), RecordingPermissionRequest.REQUEST_POST_NOTIFICATIONS.ordinal)
                        return@checkAccessAndProceed
                    }
                }

                val prefs = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
                val isCustomEnabled = prefs.getBoolean("custom_floating_controls", false)
                // Floating controls without overlay permission are switched off and the user is
                // sent to grant it; recording doesn't start in this call.
                if (isCustomEnabled && !Settings.canDrawOverlays(this)) {
                    prefs.edit().putBoolean("custom_floating_controls", false).apply()
                    requestOverlayDisplayPermission()
                    return@checkAccessAndProceed
                }
                checkDirRecord(appSettings.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false))
            }
        }
    }

    /**
     * Handles the folder picker result. On success the URI grant is made persistable so it
     * survives restarts, the URI string is stored as the audio or video folder, and proceed goes
     * on to the consent step. A cancel only warns if the folder is still "NULL".
     */
    fun requestFolder(resultCode: Int, data: Uri, proceed: Boolean, isAudio: Boolean) {
        if (resultCode == RESULT_OK) {
            try {
                contentResolver.takePersistableUriPermission(data, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } catch (ignored: Exception) { ignored.printStackTrace() }
            if (isAudio) appSettings.setStringProperty(PropertiesString.FOLDER_AUDIO_PATH, data.toString())
            else appSettings.setStringProperty(PropertiesString.FOLDER_PATH, data.toString())
            if (proceed) proceedRecording()
        } else {
            if (isAudio) {
                if (appSettings.getStringProperty(PropertiesString.FOLDER_AUDIO_PATH, "NULL")?.contentEquals("NULL") == true) {
                    Toast.makeText(this@MainActivity, R.string.error_storage_select_folder, Toast.LENGTH_SHORT).show()
                }
            } else {
                if (appSettings.getStringProperty(PropertiesString.FOLDER_PATH, "NULL")?.contentEquals("NULL") == true) {
                    Toast.makeText(this@MainActivity, R.string.error_storage_select_folder, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Audio-only recording without playback capture needs no screen capture, so with a bound
     * service it starts directly with code 0 and no projection data. Otherwise it launches the
     * system consent screen; on API 34+ it is built with createConfigForDefaultDisplay, which
     * offers only whole-display capture.
     */
    fun proceedRecording() {
        // Raised before the consent screen; cleared right here on the direct path, or 400 ms after
        // the consent result.
        isRequestingPermission = true
        val proj: Intent = if (appSettings.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false)
            && (!appSettings.getBooleanProperty(PropertiesBoolean.CHECK_SOUND_PLAYBACK, false) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            && recordingBinder != null
        ) {
            isRequestingPermission = false
            doStartService(0, null)
            return
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val config = MediaProjectionConfig.createConfigForDefaultDisplay()
            activityProjectionManager.createScreenCaptureIntent(config)
        } else {
            activityProjectionManager.createScreenCaptureIntent()
        }
        requestRecordingPermission.launch(proj)
    }

    /**
     * Registered as a field initializer, because the Activity Result API requires registration
     * before the activity starts.
     */
    private val requestRecordingPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handler.postDelayed({ isRequestingPermission = false }, 400L)
        // A denied or dismissed consent starts nothing. The 400 ms delay keeps
        // isRequestingPermission set through the onResume that follows the result.
        if (result.resultCode == RESULT_OK && result.data != null) {
            doStartService(result.resultCode, result.data!!)
            val sharedPrefs = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
            // A start from the floating widget, or a resume from screen-off while the activity
            // wasn't visible, sends the task to the back 300 ms after the service start was
            // requested, and both one-shot flags are cleared.
            if (sharedPrefs.getBoolean("custom_isstartfromfloating", false) || (isRestoringFromScreenOff && !isRestoringInForeground)) {
                isRestoringFromScreenOff = false
                sharedPrefs.edit().putBoolean("custom_isstartfromfloating", false).apply()
                handler.postDelayed({ moveTaskToBack(true) }, 300L)
            }
        }
        if (intent.action == ACTION_ACTIVITY_START_RECORDING && stateActivated) {
            finish()
        }
    }

    /**
     * Called through the service when a stored folder is unusable. It clears the folder to empty,
     * warns, and opens the picker with proceed set, so a successful pick goes on with recording.
     */
    fun resetFolder(isAudio: Boolean) {
        if (isAudio) appSettings.setStringProperty(PropertiesString.FOLDER_AUDIO_PATH, "")
        else appSettings.setStringProperty(PropertiesString.FOLDER_PATH, "")
        Toast.makeText(this, R.string.error_invalid_folder, Toast.LENGTH_SHORT).show()
        chooseDir(true, isAudio)
    }

    /**
     * Opens the document-tree picker. The four launchers differ only in the proceed and isAudio
     * flags they pass to requestFolder: settings use proceed false, and resetFolder uses true.
     */
    fun chooseDir(proceed: Boolean, isAudio: Boolean) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        when {
            proceed -> if (isAudio) requestAudioFolderPermissionAndProceed.launch(intent) else requestFolderPermissionAndProceed.launch(intent)
            isAudio -> requestAudioFolderPermission.launch(intent)
            else -> requestFolderPermission.launch(intent)
        }
    }

    /**
     * A missing result URI becomes Uri.EMPTY; that value is stored only if the result is
     * RESULT_OK.
     */
    private val requestFolderPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> requestFolder(result.resultCode, result.data?.data ?: Uri.EMPTY, false, false) }
    private val requestAudioFolderPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> requestFolder(result.resultCode, result.data?.data ?: Uri.EMPTY, false, true) }
    private val requestFolderPermissionAndProceed = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> requestFolder(result.resultCode, result.data?.data ?: Uri.EMPTY, true, false) }
    private val requestAudioFolderPermissionAndProceed = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result -> requestFolder(result.resultCode, result.data?.data ?: Uri.EMPTY, true, true) }

    fun hideWatermarkOverlayWindow() {
        runOnUiThread { watermarkOverlayController?.hideOverlay() }
    }

    /**
     * Asks the user to open the system overlay settings for this package. Nothing here checks the
     * outcome; onResume deals with a revoked permission later.
     */
    private fun requestOverlayDisplayPermission() {
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(true)
        builder.setTitle(R.string.overlay_notice_title)
        builder.setMessage(R.string.overlay_notice_description)
        builder.setPositiveButton(R.string.overlay_notice_button) { _, _ ->
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$appName")))
        }
        dialog = builder.create()
        dialog?.show()
    }

    private fun enableWatermarkAndShow() {
        getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE).edit().putBoolean("show_video_watermark", true).apply()
        runOnUiThread { showWatermarkOverlayWindow(true) }
        Toast.makeText(this, R.string.watermark_ready_toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Request code 1001 is handled first and lies outside the enum range. The other codes are
     * RecordingPermissionRequest ordinals, mapped back by index; for example, 7 is
     * REQUEST_POST_NOTIFICATIONS.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as from a cancelled request, counts as a denial. A grant goes on
        // to the overlay check: with overlay permission the watermark is enabled and shown,
        // otherwise the overlay settings open.
        if (requestCode == 1001) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.location_permission_denied_toast, Toast.LENGTH_SHORT).show()
                return
            }
            if (Settings.canDrawOverlays(this)) {
                enableWatermarkAndShow()
            } else {
                Toast.makeText(this, R.string.location_permission_needed_toast, Toast.LENGTH_SHORT).show()
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            }
            return
        }
        if (requestCode in RecordingPermissionRequest.entries.indices) {
            when (RecordingPermissionRequest.entries[requestCode]) {
                RecordingPermissionRequest.REQUEST_CAMERA -> {
                    if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) Toast.makeText(this, R.string.error_camera_required, Toast.LENGTH_SHORT).show()
                }
                RecordingPermissionRequest.REQUEST_MICROPHONE -> {
                    if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) Toast.makeText(this, R.string.error_audio_required, Toast.LENGTH_SHORT).show()
                    else appSettings.setBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, true)
                }
                RecordingPermissionRequest.REQUEST_MICROPHONE_PLAYBACK -> {
                    if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) Toast.makeText(this, R.string.error_audio_required, Toast.LENGTH_SHORT).show()
                    else appSettings.setBooleanProperty(PropertiesBoolean.CHECK_SOUND_PLAYBACK, true)
                }
                // After a mic grant, notifications are requested next on API 33+ and that result
                // continues the start; otherwise the start continues straight to checkDirRecord.
                RecordingPermissionRequest.REQUEST_MICROPHONE_RECORD -> {
                    if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.error_audio_required, Toast.LENGTH_SHORT).show()
                    } else {
                        appSettings.setBooleanProperty(PropertiesBoolean.CHECK_SOUND_MIC, true)
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                Toast.makeText(this, R.string.notification_permission_needed_toast, Toast.LENGTH_SHORT).show()
                                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), RecordingPermissionRequest.REQUEST_POST_NOTIFICATIONS.ordinal)
                                return
                            }
                        }
                        checkDirRecord(appSettings.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false))
                    }
                }
                // The start continues even when notifications are denied; only a toast reports the
                // denial.
                RecordingPermissionRequest.REQUEST_POST_NOTIFICATIONS -> {
                    if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(this, R.string.error_notifications_required, Toast.LENGTH_SHORT).show()
                    }
                    checkDirRecord(appSettings.getBooleanProperty(PropertiesBoolean.RECORD_MODE, false))
                }
                // A storage grant continues with the video folder check, and the audio variant
                // below with the audio one.
                RecordingPermissionRequest.REQUEST_STORAGE -> if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.error_storage_required, Toast.LENGTH_SHORT).show()
                } else checkDirRecord(false)
                RecordingPermissionRequest.REQUEST_STORAGE_AUDIO -> if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.error_storage_required, Toast.LENGTH_SHORT).show()
                } else checkDirRecord(true)
                RecordingPermissionRequest.REQUEST_MODE_CHANGE -> if (grantResults.getOrNull(0) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.error_audio_required, Toast.LENGTH_SHORT).show()
                } else setRecordMode(true)
                else -> {}
            }
        }
    }

    /**
     * Service connection used by both bind and unbind. On connect, the binder is cached, the
     * service's started state read, and an ActivityBinder handed over for callbacks; a start that
     * was waiting for the binding is then replayed.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            recordingBinder = binder as ScreenRecorder.RecordingBinder
            screenRecorderStarted = recordingBinder!!.isStarted()
            recordingBinder!!.setConnect(ActivityBinder())
            if (serviceToRecording) {
                serviceToRecording = false
                recordingStart()
            }
        }
        // Called when the service's process dies unexpectedly, not on a normal unbind; the binder
        // field stays set.
        override fun onServiceDisconnected(arg0: ComponentName) {
            recordingBinder!!.setDisconnect()
            screenRecorderStarted = false
        }
    }
    /**
     * Held in a field so the same instance can be added before the request and removed inside its
     * own callback.
     */
    private val shizukuPermissionListener = object : Shizuku.OnRequestPermissionResultListener {
        override fun onRequestPermissionResult(requestCode: Int, grantResult: Int) {
            if (requestCode == RecordingPermissionRequest.REQUEST_SHIZUKU.ordinal) {
                Shizuku.removeRequestPermissionResultListener(this)
                if (grantResult != PackageManager.PERMISSION_GRANTED) Toast.makeText(this@MainActivity, R.string.error_shizuku_required, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * States shown by the UI; ENDED gets the same timer reset as STOPPED.
     */
    enum class ActionState { RECORDING_STOPPED, RECORDING_IN_PROGRESS, RECORDING_PAUSED, RECORDING_ENDED }

    /**
     * Ordinals double as permission request codes, 0 to 8, so reordering the entries changes the
     * codes that onRequestPermissionsResult maps back.
     */
    enum class RecordingPermissionRequest {
        REQUEST_MICROPHONE,
        REQUEST_MICROPHONE_PLAYBACK,
        REQUEST_MICROPHONE_RECORD,
        REQUEST_CAMERA,
        REQUEST_STORAGE,
        REQUEST_STORAGE_AUDIO,
        REQUEST_MODE_CHANGE,
        REQUEST_POST_NOTIFICATIONS,
        REQUEST_SHIZUKU
    }

    /**
     * Callback object passed to the service through setConnect. The service reports state changes
     * through it, which updates recordingState and the overlays; the overlay work in
     * triggerFloatingControls is posted to the main thread.
     */
    inner class ActivityBinder : Binder() {
        fun updateSoundSwitchButtons() {}
        fun recordingStart(stateToRestore: Boolean) {
            recordingState = ActionState.RECORDING_IN_PROGRESS
            val prefs = getSharedPreferences("CaptureCapPreferences", MODE_PRIVATE)
            // An absent key shows the watermark here, whereas onResume reads an absent key as
            // false.
            val shouldShow = prefs.getBoolean("show_video_watermark", true)
            if (shouldShow) getWatermarkController().showOverlay()
            triggerFloatingControls(true)
        }

        fun recordingStop(stateToRestore: Boolean) {
            recordingState = ActionState.RECORDING_STOPPED
            // A stop with the screen on (not the screen-off stop) leaves nothing to resume on unlock.
            if ((getSystemService(POWER_SERVICE) as PowerManager).isInteractive) wasRecordingBeforeScreenOff = false
            watermarkOverlayController?.hideOverlay()
            // getWatermarkController creates a controller if none exists, then hides it.
            getWatermarkController().hideOverlay()
            triggerFloatingControls(true)
        }
        /**
         * Each state change refreshes the floating widget so its look matches. Passing show true
         * still hides the widget when the show conditions fail.
         */
        fun recordingPause(recordingTime: Long, stateToRestore: Boolean) { recordingState = ActionState.RECORDING_PAUSED; triggerFloatingControls(true) }
        fun recordingResume(time: Long) { recordingState = ActionState.RECORDING_IN_PROGRESS; triggerFloatingControls(true) }
        fun recordingReset() { recordingState = ActionState.RECORDING_STOPPED; triggerFloatingControls(true) }
        fun resetDir(audio: Boolean) { resetFolder(audio) }
        fun showAlert() { this@MainActivity.showAlert() }
        fun preRecordingStart() {}
        fun timerStart(timerEnd: Long) {}
    }

    companion object {
        /**
         * Package name used in the overlay-settings URI of requestOverlayDisplayPermission.
         */
        const val appName = "com.obdetix.tracerec"
        const val ACTION_ACTIVITY_START_RECORDING = "com.obdetix.tracerec.ACTIVITY_START_RECORDING"
    }
}
