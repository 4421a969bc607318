/*
 * Tests the home screen in MainActivity. Before recordings are shown it displays the empty-log
 * text; afterwards it lists old.mp4 and new.m4a, each row with open, delete and transfer actions.
 * Delete asks first and removes only the chosen file. Transfer opens the document-tree picker and
 * copies into the picked folder; a file gone since it was listed reports failure and writes
 * nothing.
 */
package com.obdetix.tracerec

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 0) val recorder = RecorderServiceRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var dir: File
    private val activity get() = rule.activity
    private fun s(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Before
    fun setUp() {
        // Checked before recordingsShown, so it sees the screen with no recordings.
        rule.onNodeWithText(s(R.string.home_empty_log)).assertExists()
        dir = rule.recordingsShown()
    }

    @Test
    fun listsOpensAndDeletesAfterAsking() {
        // Tapping a row opens the preview, whose Next control proves it showed; the nav bar then
        // moves to the gallery and back.
        rule.onNodeWithText("old.mp4").performClick()
        rule.onNodeWithText(s(R.string.preview_next)).assertExists()
        rule.onNodeWithText(s(R.string.nav_gallery)).performClick()
        rule.onNodeWithText(s(R.string.media_library_title)).assertExists()
        rule.onNodeWithText(s(R.string.nav_home)).performClick()

        // Row 0 is new.m4a. Its file must survive the icon tap, because only the dialog's button
        // deletes.
        rule.onAllNodesWithContentDescription(s(R.string.record_delete_title))[0].performClick()
        assertTrue(File(dir, "new.m4a").exists())
        // Matching text together with a click action picks the confirm button, not the dialog
        // title that has the same text.
        rule.onNode(hasText(s(R.string.record_delete_title)) and hasClickAction()).performClick()
        rule.waitFor(hasText("new.m4a"), 0)
        assertEquals(listOf("old.mp4"), dir.list()!!.toList())
    }

    @Test
    fun transferCopiesToPickedFolder() {
        // Row 1 is old.mp4, so the copy in the target must hold its contents.
        rule.onAllNodesWithContentDescription(s(R.string.record_transfer_title))[1].performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val target = File(activity.cacheDir, "picked")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(FolderTreeProvider.treeOf(target)))
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == s(R.string.transfer_success_count, 1) }
        assertEquals("old video", File(target, "old.mp4").readText())

        // A recording gone since it was listed: the copy fails and leaves nothing in the folder.
        File(dir, "new.m4a").delete()
        rule.onAllNodesWithContentDescription(s(R.string.record_transfer_title))[0].performClick()
        // Reads the next activity started for a result, the second picker, and answers it with the
        // same target.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(FolderTreeProvider.treeOf(target)))
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == s(R.string.transfer_failed) }
        // Only the first copy remains in the target.
        assertEquals(listOf("old.mp4"), target.list()!!.toList())
    }
}
