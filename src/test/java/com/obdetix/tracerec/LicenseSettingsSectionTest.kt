/*
 * Hosts LicenseSettingsSection alone in a bare ComponentActivity and works through its rows. They
 * cover the buy dialog (machine code, clipboard copy and QR image), the feedback form sent to
 * StandInServer, the licences screen, and the help and contact rows. StandInServer is stopped
 * after every test, so a test that starts it leaves nothing running for the next.
 */
package com.obdetix.tracerec

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The licence part of Settings: buy, feedback, open-source licences, help and contact. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // the section's rows all on screen, as the Settings page scrolls to them
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS client fails to start with Conscrypt installed
class LicenseSettingsSectionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun text(id: Int) = app.getString(id)

    @Before
    fun show() {
        // setContent places the section in a window that createEmptyComposeRule can search.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { LicenseSettingsSection() }
    }

    @After
    fun stopServer() = StandInServer.stop()

    @Test
    fun payDialogShowsAndCopiesTheMachineCodeWithPlaceholderArtOffline() {
        compose.onNodeWithText(text(R.string.dialog_btn_buy)).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The code is recomputed from the same context, so the dialog must show it inside
        // machine_code_prefix's format.
        val code = MachineCodeUtils.getMachineCode(app)
        assertEquals(app.getString(R.string.machine_code_prefix, code), dialog.findViewById<TextView>(R.id.tvMachineCode).text.toString())
        // The copy link puts the bare code, without the prefix, on the clipboard.
        dialog.findViewById<TextView>(R.id.tvCopyLink).performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(ShadowToast.showedToast(text(R.string.toast_machine_code_copied)))
        val qr = dialog.findViewById<ImageView>(R.id.ivQrCode)
        // The QR image loads asynchronously. The test waits until its drawable comes from the
        // bundled resource, which is what it expects with no network.
        waitOnMain { qr.drawable?.let { shadowOf(it).createdFromResId } == R.drawable.wechatpay_69_3 }
        // A payment choice must carry a label.
        assertTrue(dialog.findViewById<RadioButton>(R.id.rbAlipay).text.isNotBlank())
        // The scan starts with ML Kit initialised by its manifest provider, which Android creates as the process
        // starts (Robolectric on first use). Its detector then needs its Android-only native library, so no result comes here.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach { app.contentResolver.acquireContentProviderClient(it.authority)?.close() }
        // Only checks that the long press is handled.
        assertTrue(qr.performLongClick())
    }

    @Test
    fun feedbackReachesTheServerAndClearsTheFormAFailureKeepsIt() {
        val send = text(R.string.feedback_btn_send)
        compose.onNodeWithText(send).performClick()
        // Sending an empty form only toasts.
        assertTrue(ShadowToast.showedToast(text(R.string.feedback_toast_empty)))
        compose.onNodeWithText(text(R.string.feedback_message_placeholder)).performTextInput("It stops")
        compose.onNodeWithText(text(R.string.feedback_contact_placeholder)).performTextInput("me@mail.test")
        compose.onNodeWithText(send).performClick()
        // With no server running the send fails, and the typed message stays in the field.
        waitOnMain { ShadowToast.showedToast(text(R.string.feedback_toast_failure)) }
        compose.onNodeWithText("It stops").assertExists()

        StandInServer.start()
        compose.onNodeWithText(send).performClick()
        waitOnMain { ShadowToast.showedToast(text(R.string.feedback_toast_success)) }
        // The server saw exactly one form-encoded body, with a space as + and @ as %40.
        assertEquals(listOf("message=It+stops&contact=me%40mail.test"), StandInServer.feedback)
        // A successful send clears the form.
        compose.onNodeWithText("It stops").assertDoesNotExist()
    }

    @Test
    fun licencesRowStartsLicenseScreenWithTheBundledText() {
        compose.onNodeWithText(text(R.string.info_license)).performClick()
        // Builds LicenseScreen from the intent the row started, so the screen reads the same
        // extras it would get on a device.
        val screen = Robolectric.buildActivity(LicenseScreen::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val bundled = app.assets.open("license.txt").bufferedReader().readText()
        // The screen must show the whole license.txt asset as its text.
        assertEquals(bundled, screen.findViewById<TextView>(R.id.licensetext).text.toString())
    }

    @Test
    fun helpOpensTheHelpPageAndContactShowsTheAddresses() {
        compose.onNodeWithText(text(R.string.cd_help_center)).performClick()
        // The help row opens DEFAULT_HELP_URL as the intent's data, and the contact row shows each
        // of the three LicenseHelper values.
        assertEquals(Uri.parse(LicenseHelper.DEFAULT_HELP_URL), shadowOf(app).nextStartedActivity.data)
        compose.onNodeWithText(text(R.string.cd_contact_us)).performClick()
        for (value in listOf(LicenseHelper.QQ_NUMBER, LicenseHelper.WECHAT_ID, LicenseHelper.EMAIL_ADDRESS)) {
            compose.onNodeWithText(value).assertExists()
        }
    }
}
