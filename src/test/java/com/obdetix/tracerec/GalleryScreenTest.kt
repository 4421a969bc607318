/*
 * Tests the gallery inside MainActivity: sort order, the header's count, size and cleanup cycle,
 * single and batch delete behind a confirmation, batch transfer to a picked document tree,
 * deletion from a content-URI folder, metadata enrichment, and the preview player. Each test
 * starts from the folder recordingsShown returns, which the tests rely on to hold old.mp4 and
 * new.m4a. items reads GalleryViewModel's state from the activity's own provider, so assertions
 * see the same list the screen renders. The service rule is order 0 so the binding is in place
 * before the activity starts.
 */
package com.obdetix.tracerec

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GalleryScreenTest {
    @get:Rule(order = 0) val recorder = RecorderServiceRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var dir: File
    /**
     * Read through rule.activity on each access rather than stored.
     */
    private val activity get() = rule.activity
    private fun s(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * Going through the activity's ViewModelProvider returns the instance the screen already uses,
     * not a new one.
     */
    private fun items() = ViewModelProvider(activity)[GalleryViewModel::class.java].uiState.value.items

    /** A gallery tile: unlike the home rows, it can be long-pressed. */
    private fun tile(name: String) = rule.onNode(hasText(name) and SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))

    @Before
    fun setUp() {
        dir = rule.recordingsShown()
    }

    /**
     * Every test except enrichment enters the gallery through home's see-all entry.
     */
    private fun openGallery() = rule.onNodeWithText(s(R.string.home_see_all)).performClick()

    @Test
    fun listsNewestFirstAndDeletesAfterAsking() {
        openGallery()
        // The byte total divided by 1024 × 1024 gives the megabyte figure that the count string
        // formats next to the file count of 2.
        val mb = (File(dir, "old.mp4").length() + File(dir, "new.m4a").length()) / (1024.0 * 1024.0)
        rule.onNodeWithText(s(R.string.recordings_count_format, 2, mb)).assertExists()
        rule.onNodeWithText(s(R.string.cleanup_cycle_days, 7)).assertExists()
        // new.m4a comes before old.mp4.
        assertEquals(listOf("new.m4a", "old.mp4"), items().map { it.displayName })

        // A long press only opens the confirmation, so the file must still exist until Delete is
        // pressed.
        tile("old.mp4").performTouchInput { longClick() }
        rule.onNodeWithText(s(R.string.delete_confirm_title)).assertExists()
        assertTrue(File(dir, "old.mp4").exists())
        rule.onNodeWithText(s(R.string.delete)).performClick()
        rule.waitFor(hasText("old.mp4"), 0)
        assertFalse(File(dir, "old.mp4").exists())
    }

    @Test
    fun batchTransferThenBatchDelete() {
        openGallery()
        rule.onNodeWithContentDescription(s(R.string.multi_select)).performClick()
        tile("new.m4a").performClick()
        rule.onNodeWithText(s(R.string.selected_items_count, 1)).assertExists()
        // These two buttons are found by literal content descriptions, not by string resources.
        rule.onNodeWithContentDescription("Batch Transfer").performClick()
        val picker = shadowOf(activity).peekNextStartedActivityForResult()
        val target = File(activity.cacheDir, "picked")
        // Answers the folder picker with a tree URI for a cache subfolder, so the copy lands in a
        // real directory the test can read back.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FolderTreeProvider.treeOf(target)))
        // The copy finishes asynchronously, so the test waits for both the copied file and the
        // success toast with a count of 1.
        rule.waitUntil(5_000) { File(target, "new.m4a").exists() && ShadowToast.getTextOfLatestToast() == s(R.string.transfer_success_count, 1) }
        assertEquals("new audio", File(target, "new.m4a").readText())

        rule.onNodeWithContentDescription(s(R.string.multi_select)).performClick()
        // Select all takes both files, so the toast counts 2 and the folder ends empty.
        rule.onNodeWithText(s(R.string.select_all)).performClick()
        rule.onNodeWithContentDescription("Batch Delete").performClick()
        rule.onNodeWithText(s(R.string.delete)).performClick()
        rule.waitFor(hasText(s(R.string.no_recordings_hint)))
        assertEquals(0, dir.list()!!.size)
        assertEquals(s(R.string.deleted_files_count, 2), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pickedFolderItemDeletesAfterAskingAndAGoneOneRefreshes() {
        // Pointing FOLDER_PATH at a tree URI for the same folder, then refreshing, makes the
        // library list content URIs instead of file paths.
        GlobalProperties(activity).setStringProperty(GlobalProperties.PropertiesString.FOLDER_PATH, FolderTreeProvider.treeOf(dir).toString())
        rule.onNodeWithContentDescription(s(R.string.refresh_media_library)).performClick()
        openGallery()
        // Every path starting with content: shows that the refresh has replaced the earlier
        // file-path items.
        rule.waitUntil(5_000) { items().all { it.filePath.startsWith("content:") } }
        tile("old.mp4").performTouchInput { longClick() }
        rule.onNodeWithText(s(R.string.delete)).performClick()
        rule.waitFor(hasText("old.mp4"), 0)
        assertFalse(File(dir, "old.mp4").exists())
        assertEquals(s(R.string.deleted), ShadowToast.getTextOfLatestToast())

        // The file is removed while still listed. The long press then finds it missing, toasts,
        // and the list refreshes to empty.
        File(dir, "new.m4a").delete()
        tile("new.m4a").performTouchInput { longClick() }
        assertEquals(s(R.string.file_missing), ShadowToast.getTextOfLatestToast())
        rule.waitFor(hasText(s(R.string.no_recordings_hint)))
    }

    @Test
    fun enrichmentFillsWhatTheHostDecodesOnceTheGalleryShows() {
        val video = File(dir, "old.mp4").absolutePath
        // Robolectric's retriever returns only what is registered for a path: a duration of 4200
        // ms and one frame for old.mp4, and nothing for new.m4a.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200")
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888))
        // No item has a duration before the gallery opens, so the wait below shows that enrichment
        // begins once the gallery is shown.
        assertTrue(items().all { it.durationMs == null })
        rule.onNodeWithText(s(R.string.home_see_all)).performClick()
        rule.waitUntil(5_000) { items().any { it.durationMs == 4200L } }
        // Destructured newest first. Only old.mp4 had a frame registered, so only it gains a
        // thumbnail.
        val (newer, older) = items()
        assertNotNull(older.thumbnailPath)
        assertNull(newer.thumbnailPath)
    }

    @Test
    fun previewPlaysStepsAndCloses() {
        openGallery()
        tile("new.m4a").performClick()
        rule.onNodeWithText(s(R.string.preview_next)).assertExists()
        // Searches the decor view depth-first for the first VideoView, since the player sits
        // inside the view tree and not among Compose nodes.
        fun videoView(v: View = activity.window.decorView): VideoView? =
            v as? VideoView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { videoView(g.getChildAt(it)) } }
        // The preview opens at the tapped new.m4a, matched by absolute path.
        assertEquals(File(dir, "new.m4a").absolutePath, shadowOf(videoView()).videoPath)
        // new.m4a is the first item, so Previous only toasts.
        rule.onNodeWithText(s(R.string.preview_previous)).performClick()
        assertEquals(s(R.string.toast_first_video), ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText(s(R.string.preview_next)).performClick()
        // Lets the player switch to the next path before it is read.
        rule.waitForIdle()
        assertEquals(File(dir, "old.mp4").absolutePath, shadowOf(videoView()).videoPath)
        rule.onNodeWithText(s(R.string.preview_next)).performClick()
        assertEquals(s(R.string.toast_last_video), ShadowToast.getTextOfLatestToast())

        // Firing the player's error listener by hand shows the load-failed text, and the back
        // button then closes the preview.
        shadowOf(videoView()).onErrorListener.onError(null, 1, 0)
        rule.onNodeWithText(s(R.string.load_failed)).assertExists()
        rule.onNodeWithContentDescription(s(R.string.record_back_title)).performClick()
        rule.waitFor(hasText(s(R.string.preview_next)), 0)
    }
}
