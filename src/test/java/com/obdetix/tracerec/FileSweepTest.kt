/*
 * Seeds a recordings folder with files of chosen ages, then stores a seven-day cleanup cycle and
 * the folder path in preferences. It launches MainActivity and waits for the toast that reports
 * one deletion. Only the file that is both older than the cycle and named like 240101_120000 with
 * a media extension is expected to go. A younger file, a file with another name and a text file
 * all stay.
 */
package com.obdetix.tracerec

import android.app.Application
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The start-up sweep deletes app-named media older than the cleanup cycle, nothing else. */
@RunWith(RobolectricTestRunner::class)
class FileSweepTest {
    @get:Rule
    val recorder = RecorderServiceRule()

    @Test
    fun sweepDeletesOnlyOldAppNamedMedia() {
        val app: Application = ApplicationProvider.getApplicationContext()
        val day = Duration.ofDays(1).toMillis()
        val dir = File(app.filesDir, "recordings").apply { mkdirs() }
        // Writes one byte and then backdates the modification time by whole days. ageDays * day is
        // a Long because day is a Long.
        fun file(name: String, ageDays: Int) = File(dir, name).apply { writeText("x"); setLastModified(System.currentTimeMillis() - ageDays * day) }
        val old = file("240101_120000.mp4", 10)
        // Each kept file breaks one rule: it is younger than the cycle, has a non-matching name,
        // or has a non-media extension.
        val keep = listOf(file("240101_130000.M4A", 2), file("clip_old.mp4", 10), file("240101_notes.txt", 10))
        app.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE).edit().putInt("file_cleanup_cycle", 7).commit()
        GlobalProperties(app).setStringProperty(GlobalProperties.PropertiesString.FOLDER_PATH, dir.path)

        val toast = app.getString(R.string.file_cleanup_count_toast, 1)
        // The sweep runs on start-up, so the test waits until the toast with a count of 1 has
        // shown; use then closes the scenario.
        ActivityScenario.launch(MainActivity::class.java).use { waitOnMain { ShadowToast.showedToast(toast) } }
        assertEquals(false, old.exists())
        assertTrue(keep.all { it.exists() })
    }
}
