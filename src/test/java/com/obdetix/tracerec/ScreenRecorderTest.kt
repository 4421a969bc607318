/*
 * Robolectric tests that drive MainActivity's Compose screen the way a user would: click start,
 * answer the capture request, let RecorderServiceRule run the started service, then check the
 * files written into a temporary folder, the notifications, the toasts and the binder's state. The
 * rules run by their order numbers, so the folder exists, then the service rule is in place, then
 * permissions and preferences are written, and only then is the activity launched. This lets it
 * read the prepared settings. The three shadows named in @Config replace the encoder, muxer and
 * audio-policy behaviour for every test in the class. The helpers are meant to be called in
 * sequence: click, consent, runService, waitFor, stop.
 */
package com.obdetix.tracerec

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * The recording service as MainActivity drives it. The host gives what a phone would: the consent
 * result (a projection token), a screen encoder that outputs a key frame every 10 ms of wall time
 * stamped 10 s apart, a muxer that writes the samples into a descriptor, playback capture, and the
 * microphone's samples.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScreenRecorderTest.ScreenCodec::class, ScreenRecorderTest.DescriptorMuxer::class, ScreenRecorderTest.CaptureAudio::class])
class ScreenRecorderTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    /**
     * Order 0, so folder.root already exists when the host rule stores it as both recording
     * folders.
     */
    @get:Rule(order = 0)
    val folder = TemporaryFolder()

    @get:Rule(order = 1)
    val recorder = RecorderServiceRule()

    /**
     * Order 2, after the service rule and before the activity rule, so MainActivity starts with
     * these grants and settings already in place.
     */
    @get:Rule(order = 2)
    val host = object : ExternalResource() {
        override fun before() {
            shadowOf(app as Application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            ShadowSettings.setCanDrawOverlays(false) // no overlays here (and none left on by another test)
            // commit() writes synchronously, so the values are there before the activity launches.
            // A segment length of 0 is what the settings page stores for "unlimited", so
            // recordings stay in one file unless a test sets its own value.
            prefs.edit().putBoolean("custom_quality", true).putBoolean("check_sound_mic", true)
                .putBoolean("dont_notify_on_finish", false).putInt("segment_duration_min", 0)
                .putString("folder_path", folder.root.path).putString("folder_audio_path", folder.root.path).commit()
        }
    }

    /**
     * Order 3: the activity is launched last, after every other rule's setup has run.
     */
    @get:Rule(order = 3)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read anew on each access. It is the same preferences file that SettingsScreenTest reads and
     * writes.
     */
    private val prefs get() = app.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
    /**
     * Each access binds to the service currently held by the rule and casts the result, so it only
     * works once runService has started the service.
     */
    private val binder get() = recorder.service.onBind(null) as ScreenRecorder.RecordingBinder

    private fun text(id: Int) = app.getString(id)

    /**
     * Waiting for idle after each click lets recomposition and posted main-thread work finish
     * before the next assertion.
     */
    private fun click(id: Int) {
        compose.onNodeWithText(text(id)).performClick()
        compose.waitForIdle()
    }

    /** The system's answer to the screen-capture request: consent with a projection token. */
    private fun consent() {
        // A dynamic proxy answers every IMediaProjection call by return type: true for booleans, 0
        // for ints, the token for binders, and null otherwise.
        val token = Binder()
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                IBinder::class.java -> token
                else -> null
            }
        } as IMediaProjection
        // With the proxy attached as the token's local interface, a lookup on this token in the
        // same process returns the proxy itself rather than a remote stub.
        token.attachInterface(projection, IMediaProjection::class.java.name)
        val data = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
        // Takes the capture request that the start click made and answers it with RESULT_OK and
        // the token, as the consent dialog would.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        compose.waitForIdle()
    }

    /** Android runs the service the activity started in the foreground. */
    private fun runService(): Boolean = recorder.runStarts().also { compose.waitForIdle() }

    /**
     * The start label coming back shows that the screen has returned to the idle state, not only
     * that the click happened.
     */
    private fun stop() {
        click(R.string.record_stop)
        compose.onNodeWithText(text(R.string.record_start)).assertExists()
    }

    /** Waits (at most 5 s) for what the recording threads do. */
    private fun waitFor(done: () -> Boolean) {
        // Polls every 20 ms and idles Compose between polls, so main-thread work posted by the
        // recording threads also runs. The final assert fails the test if the deadline passes
        // first.
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(20); compose.waitForIdle() }
        assertTrue(done())
    }

    /** The close buttons of the alert windows shown through [windows]. */
    private fun alertCloseButtons(windows: WindowManager) =
        (Shadow.extract<Any>(windows) as ShadowWindowManagerImpl).views.mapNotNull { it.findViewWithText(text(R.string.alert_btn_close)) }

    /**
     * Only top-level files named like "123456_654321_0.mp4" are counted, so other files in the
     * folder, such as the "plain" file, are ignored.
     */
    private fun files(ext: String) = folder.root.listFiles()!!.filter { it.name.matches(Regex("^\\d{6}_\\d{6}.*\\.$ext")) }

    @Test
    fun screenRecordingWritesFileAndReportsState() {
        click(R.string.record_start)
        consent()
        assertTrue(runService())
        assertTrue(binder.isStarted() && binder.timeStart > 0)
        compose.onNodeWithText(text(R.string.status_recording_active)).assertExists()
        // Moving the system clock 5 s past timeStart and the Compose clock by 1 s lets the
        // elapsed-time display tick to a value that is not zero.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("00:00:0", substring = true).assertExists()
        compose.onNodeWithText("00:00:00").assertDoesNotExist()
        click(R.string.record_pause)
        compose.onNodeWithText(text(R.string.status_recording_paused)).assertExists()
        click(R.string.record_resume)
        compose.onNodeWithText(text(R.string.status_recording_active)).assertExists()
        stop()
        assertFalse(binder.isStarted())
        // Pause and resume stay within one file, numbered _0.
        val file = files("mp4").single()
        assertTrue(file.name.endsWith("_0.mp4") && file.length() > 0)
        // Exactly one notification is left in the manager, and it is the finish notice.
        val finished = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals(text(R.string.recording_finished_title), finished.extras.getString("android.title"))
    }

    @Test
    fun audioOnlyWritesM4aWithoutConsentAndUnwritableFolderResets() {
        // After a screen recording, whose consent the mic-only start must not reuse.
        click(R.string.record_start)
        consent()
        assertTrue(runService())
        stop()
        // record_mode true is the audio-only mode. With playback capture off, only the microphone
        // is recorded.
        prefs.edit().putBoolean("record_mode", true).putBoolean("check_sound_playback", false).commit()
        click(R.string.record_start)
        // An audio-only start asks for no screen capture, even right after a screen recording that
        // did.
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
        assertTrue(runService())
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, recorder.service.foregroundServiceType)
        // The m4a file is written on the recording threads, so the test polls until it has bytes.
        waitFor { files("m4a").single().length() > 0 }
        val saving = shadowOf(recorder.service).lastForegroundNotification.extras.getString("android.text")
        assertEquals(app.getString(R.string.recording_audio_started_text, files("m4a").single().name), saving)
        stop()

        // A directory cannot be made under a regular file, so "plain/sub" is a folder that cannot
        // be written.
        val blocked = folder.newFile("plain")
        prefs.edit().putString("folder_audio_path", File(blocked, "sub").path).commit()
        click(R.string.record_start)
        assertTrue(runService())
        // The service ran but did not begin recording. The bad path is cleared to "" and the
        // folder picker opens to choose a new one.
        assertFalse(binder.isStarted())
        assertEquals(text(R.string.error_invalid_folder), ShadowToast.getTextOfLatestToast())
        assertEquals("", prefs.getString("folder_audio_path", null))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(compose.activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun shortSegmentSettingSplitsIntoFiles() {
        prefs.edit().putInt("segment_duration_min", 1).commit()
        click(R.string.record_start)
        consent()
        assertTrue(runService())
        waitFor { files("mp4").size > 1 }
        stop()
    }

    @Test
    fun streamingNeedsUrlThenHandsFramesAndSavesOnlyWhenAsked() {
        prefs.edit().putBoolean("check_stream", true).commit()
        click(R.string.record_start)
        // Without a URL, start only toasts and moves to the settings page with the URL field
        // present. Home is clicked before the next start.
        assertEquals(text(R.string.stream_url_not_set_toast), ShadowToast.getTextOfLatestToast())
        compose.onNodeWithTag("stream_url_setting").assertExists()

        prefs.edit().putString("stream_url", "rtmp://live.example/app").putString("stream_key", "k1").commit()
        click(R.string.nav_home)
        click(R.string.record_start)
        consent()
        assertTrue(runService())
        // The publisher is read after start and polled until it has received both video and audio
        // frames.
        val publisher = StreamPublisher.last!!
        waitFor { publisher.videoFrames > 0 && publisher.audioFrames > 0 }
        stop()
        assertEquals("rtmp://live.example/app" to "k1", publisher.url to publisher.key)
        // Streaming alone saves no file. With stream_save_to_file set, the same flow leaves
        // exactly one mp4.
        assertTrue(files("mp4").isEmpty())

        prefs.edit().putBoolean("stream_save_to_file", true).commit()
        click(R.string.record_start)
        consent()
        assertTrue(runService())
        stop()
        assertEquals(1, files("mp4").size)
    }

    @Test
    fun aBundledToneRingsAndShowsAlertUntilClosedAnUnrelatedSoundDoesNot() {
        // The stored templates hold only a clip too short to match, so they come from the bundled tones.
        val tooShort = "{\"version\":1,\"templates\":[{\"fileName\":\"click.wav\",\"envelope\":[],\"zcr\":[]}]}"
        // order_notice turns on the alert. The stored fingerprint holds one template with empty
        // envelope and zcr arrays.
        prefs.edit().putBoolean("check_sound_playback", true).putBoolean("order_notice", true).putString("fingerprint_config", tooShort).commit()
        // Registers the default ringtone with ShadowMediaPlayer as a 1000 ms clip with no
        // preparation delay, so the ring can be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The phone's extractor and decoder: an 8-bit WAV's samples as 16-bit PCM (Robolectric's codec passes them
        // on, held back as a decoder holds frames: see ScreenCodec).
        fun pcm(name: String) = app.assets.open(name).use { it.readBytes() }.drop(44).map { (((it.toInt() and 0xFF) - 128) shl 8).toShort() }
        // Assets opened with openFd are keyed by their start offset, so two assets with different
        // offsets resolve to different extractor sources.
        DataSource.setFileDescriptorTransform { _, offset -> "asset@$offset" }
        for (name in app.assets.list("")!!.filter { it.endsWith(".wav") }) app.assets.openFd(name).use { fd ->
            val samples = pcm(name)
            // Writes the samples as little-endian 16-bit pairs, the raw PCM layout that the
            // audio/raw track declares at 44,100 Hz mono.
            val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array()
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(fd.fileDescriptor, fd.startOffset, fd.length), MediaFormat.createAudioFormat("audio/raw", 44100, 1), bytes)
        }
        // The phone's playback, looped; each capture hears it from its own position. The matcher reads 50 ms frames.
        var playing = ShortArray(2205 * 20) { (8000 * sin(2 * PI * 330 * it / 44100) + Random.nextInt(-2000, 2000)).toInt().toShort() }
        // Each AudioRecord has its own read position, so two captures do not advance each other.
        val positions = ConcurrentHashMap<AudioRecord, Int>()
        val matcherFrames = AtomicInteger()
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Only the playback-capture source (REMOTE_SUBMIX) hears the sound. Other
                    // sources get their buffer back unfilled, with the full size reported.
                    if (record.audioSource != MediaRecorder.AudioSource.REMOTE_SUBMIX) return size
                    val sound = playing
                    // merge adds this read's size and returns the new total, so subtracting size
                    // gives the start. The first read of 2205 starts at 0 and the second at 2205.
                    val at = positions.merge(record, size, Int::plus)!! - size
                    // The array is read once into sound, so a swap of playing during a read cannot
                    // mix two arrays. The modulo loops the sound.
                    for (i in 0 until size) data[offset + i] = sound[(at + i) % sound.size]
                    // Only reads of exactly one 50 ms frame count as reads by the matcher.
                    if (size == 2205) matcherFrames.incrementAndGet()
                    return size
                }
            }
        }
        click(R.string.record_start)
        consent()
        assertTrue(runService())
        // More than 100 frames is over 5 s of the unrelated sound without a ring.
        waitFor { matcherFrames.get() > 100 }
        assertFalse(AlertUtils.isRinging())
        // Silence first, so no window mixes the steady sound with the next one.
        playing = ShortArray(2205)
        matcherFrames.set(0)
        waitFor { matcherFrames.get() > 10 }
        // Nor does the tone with its last beep missing.
        playing = pcm("order_alert_1.wav").toShortArray().also { it.fill(0, it.size - 2205) } + ShortArray(2205 * 5)
        matcherFrames.set(0)
        // More than 60 frames is 3 s, several loops of the clipped tone, and still no ring.
        waitFor { matcherFrames.get() > 60 }
        assertFalse(AlertUtils.isRinging())
        playing = pcm("order_alert_1.wav").toShortArray() + ShortArray(2205 * 5)
        waitFor { AlertUtils.isRinging() }
        // Exactly one alert window has a close button, and clicking it stops the ringing.
        val alert = alertCloseButtons(compose.activity.windowManager).single()
        alert.performClick()
        compose.waitForIdle()
        assertFalse(AlertUtils.isRinging())
        stop()
    }

    @Test
    fun anAlertWindowThatCouldNotBeAddedShowsOnTheNextRing() {
        val windows = compose.activity.windowManager
        var refuse = true
        // Delegates everything to the activity's window manager, except that the first addView
        // throws BadTokenException.
        val refusing = object : WindowManager by windows {
            override fun addView(view: View, params: ViewGroup.LayoutParams) {
                if (refuse) {
                    refuse = false
                    throw WindowManager.BadTokenException()
                }
                windows.addView(view, params)
            }
        }
        // The controller gets the refusing manager whenever it asks for the window service. Every
        // other service comes from the app.
        val alerts = FloatingAlertController(object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? = if (name == Context.WINDOW_SERVICE) refusing else super.getSystemService(name)
        })
        alerts.showRingingAlert {}
        compose.waitForIdle()
        alerts.showRingingAlert {}
        compose.waitForIdle()
        // The refused first window leaves nothing behind, and the second call adds exactly one
        // window.
        assertEquals(1, alertCloseButtons(windows).size)
    }

    @Test
    fun aSplitIntoAPickedFolderBeforeAndroid10GoesOnInANewDocument() {
        val picked = folder.newFolder("picked")
        // A picked tree URI replaces a plain path, with 1-minute segments.
        prefs.edit().putString("folder_path", FolderTreeProvider.treeOf(picked).toString()).putInt("segment_duration_min", 1).commit()
        // The first segment goes into the descriptor of first.mp4. checkAndStartMuxer succeeds
        // once the video format is known.
        val segments = SegmentedRecorderManager(app, FileOutputStream(folder.newFile("first.mp4")).fd)
        segments.setVideoFormat(MediaFormat.createVideoFormat("video/avc", 16, 16))
        assertTrue(segments.checkAndStartMuxer())
        withSdkInt(Build.VERSION_CODES.P) {
            // Presentation times are in microseconds. The key frame at 61 s is past the 1-minute
            // limit, so it starts a new segment, which the 62 s frame continues.
            for (second in listOf(0L, 61L, 62L)) {
                val frame = MediaCodec.BufferInfo().apply { set(0, 16, second * 1_000_000, MediaCodec.BUFFER_FLAG_KEY_FRAME) }
                segments.processAndWriteSample(true, frame, ByteBuffer.allocate(16), null)
            }
        }
        segments.release()
        // The new segment is a single non-empty document in the picked folder.
        assertTrue(picked.listFiles()!!.single().length() > 0)
    }

    @Test
    fun shizukuAbsentKeepsRecordingFromStarting() {
        prefs.edit().putBoolean("shizuku_enable", true).putBoolean("shizuku_record_phonecall", true).commit()
        // Called directly so the start button reflects the new Shizuku settings.
        compose.activity.updateRecordButtonConditions() // as the Settings page does on a change
        click(R.string.record_start)
        // Start only toasts the waiting message. No service start is pending, so runStarts returns
        // false, and no capture request is made.
        assertEquals(text(R.string.shizuku_waiting), ShadowToast.getTextOfLatestToast())
        assertFalse(runService())
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
    }

    /**
     * Depth-first search that returns the first Button whose text equals label, or null.
     */
    private fun android.view.View.findViewWithText(label: String): Button? = when (this) {
        is Button -> takeIf { it.text == label }
        is android.view.ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findViewWithText(label) }
        else -> null
    }

    /**
     * The phone's screen encoder: the screen gives a key frame every 10 ms, stamped 10 s apart. A decoder (raw audio
     * in here) answers its first eight output requests with nothing yet: it holds about 2,048 samples, as an AAC
     * decoder holds two frames.
     */
    @Implements(MediaCodec::class)
    class ScreenCodec : ShadowMediaCodec() {
        /**
         * The MediaCodec this shadow stands behind. The feeder thread queues frames into it.
         */
        @RealObject private lateinit var codec: MediaCodec
        /**
         * Set on the recording thread and read by the feeder thread, so it is volatile.
         */
        @Volatile private var ended = false
        /**
         * Counts audio/raw output requests. The && means it only advances for that format.
         */
        private var held = 0

        /**
         * For raw audio input, the first 8 requests return TRY_AGAIN_LATER. From the 9th request
         * on, the base shadow answers.
         */
        @Implementation
        override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int =
            if (getInputFormat()?.getString(MediaFormat.KEY_MIME) == "audio/raw" && held++ < 8) MediaCodec.INFO_TRY_AGAIN_LATER
            else super.native_dequeueOutputBuffer(info, timeoutUs)

        /**
         * The daemon thread waits up to 10 ms for an input buffer. It queues a 16-byte key frame,
         * adds 10,000,000 µs to the timestamp, and sleeps 10 ms.
         */
        @Implementation
        protected fun createInputSurface(): Surface {
            thread(isDaemon = true) {
                var pts = 0L
                try {
                    while (true) {
                        val index = codec.dequeueInputBuffer(10_000)
                        if (index < 0) continue
                        val end = ended
                        // Once ended is seen, an empty END_OF_STREAM buffer is queued and the loop
                        // stops. An exception, for example from a released codec, also ends the
                        // thread.
                        codec.queueInputBuffer(index, 0, if (end) 0 else 16, pts, if (end) MediaCodec.BUFFER_FLAG_END_OF_STREAM else MediaCodec.BUFFER_FLAG_KEY_FRAME)
                        if (end) break
                        pts += 10_000_000
                        Thread.sleep(10)
                    }
                } catch (e: Exception) {}
            }
            return Surface()
        }

        /**
         * Only sets the flag. The feeder thread sends end of stream with its next buffer.
         */
        @Implementation
        protected fun signalEndOfInputStream() { ended = true }
    }

    /** The phone's muxer also writes into a file descriptor (Robolectric's takes paths only). */
    @Implements(MediaMuxer::class)
    class DescriptorMuxer : ShadowMediaMuxer() {
        @RealObject private lateinit var muxer: MediaMuxer

        /**
         * Stores a stream for the descriptor in ShadowMediaMuxer's static fdToStream map, so the
         * base shadow writes samples into it. Then it runs MediaMuxer's real descriptor
         * constructor.
         */
        @Implementation
        protected fun __constructor__(fd: FileDescriptor, format: Int) {
            ReflectionHelpers.getStaticField<MutableMap<FileDescriptor, FileOutputStream>>(ShadowMediaMuxer::class.java, "fdToStream")[fd] = FileOutputStream(fd)
            Shadow.invokeConstructor(MediaMuxer::class.java, muxer,
                ReflectionHelpers.ClassParameter.from(FileDescriptor::class.java, fd), ReflectionHelpers.ClassParameter.from(Integer.TYPE, format))
        }
    }

    /** The phone's audio policy service accepts the playback capture the projection allows. */
    @Implements(AudioManager::class)
    class CaptureAudio : ShadowAudioManager() {
        companion object {
            @JvmStatic
            @Implementation
            fun registerAudioPolicyStatic(policy: AudioPolicy): Int {
                policy.setRegistration("capture")
                return AudioManager.SUCCESS
            }
        }
    }
}
