/*
 * Builds the licence part of settings from LicenseHelper calls and remembered local state. The
 * activation flag starts from LicenseHelper.isActivated and later turns true only through
 * RegisterFun's callback. Trial expiry and remaining days are read once when the page enters
 * composition. The feedback form keeps its text and a submitting flag in state holders and passes
 * the holders themselves to submitFeedback, which can then update the form and the flag. The
 * contact dialog lists three fixed LicenseHelper values.
 */
package com.obdetix.tracerec

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The licence part of the Settings page: status, key and activation, buy, feedback form, help,
 * contact and the open-source licences.
 */
@Composable
fun LicenseSettingsSection() {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // Shared slot lambdas for labels and button texts, so they are not rebuilt on each
    // recomposition here.
    val singletons = ComposableSingletonsSettingsScreenKt
    // Nothing on this page sets it back to false.
    var activated by remember { mutableStateOf(LicenseHelper.isActivated(context)) }
    // Trimmed on every edit, so spaces pasted around a key never reach RegisterFun.
    var licenseKey by remember { mutableStateOf("") }
    val messageText = remember { mutableStateOf("") }
    val contactInfo = remember { mutableStateOf("") }
    // Disables the send button while true; only submitFeedback, which gets this holder, can clear
    // it.
    val isSubmitting = remember { mutableStateOf(false) }
    var showContact by remember { mutableStateOf(false) }
    // Read once: the trial check writes its clock anchor, and the page recomposes on every write.
    val expired = remember { LicenseHelper.isTrialExpired(context) }
    // Days left in the trial, shown only when the licence is neither activated nor expired.
    val remainingDays = remember { LicenseHelper.getRemainingDays(context) }

    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Activation outranks expiry, so an activated install never shows the expired text.
        Text(
            when {
                activated -> stringResource(R.string.license_status_activated)
                expired -> stringResource(R.string.license_status_expired)
                else -> stringResource(R.string.license_status_trial, remainingDays)
            }
        )
        OutlinedTextField(
            value = licenseKey,
            onValueChange = { licenseKey = it.trim() },
            label = singletons.licenseKeyLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The lambda runs only if RegisterFun calls it back, which is this page's only route
            // to the activated status.
            Button(onClick = { LicenseHelper.RegisterFun(context, licenseKey) { activated = true } }, content = singletons.activateButtonText)
            OutlinedButton(onClick = { showPayDialogWithWebQr(context) }) { Text(stringResource(R.string.dialog_btn_buy)) }
        }

        Text(stringResource(R.string.feedback_section_title), style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = messageText.value,
            onValueChange = { messageText.value = it },
            placeholder = { Text(stringResource(R.string.feedback_message_placeholder)) },
            minLines = 3,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = contactInfo.value,
            onValueChange = { contactInfo.value = it },
            placeholder = { Text(stringResource(R.string.feedback_contact_placeholder)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Button(
            enabled = !isSubmitting.value,
            onClick = {
                if (messageText.value.isBlank()) {
                    Toast.makeText(context, R.string.feedback_toast_empty, Toast.LENGTH_SHORT).show()
                } else {
                    isSubmitting.value = true
                    // Runs on Dispatchers.Main, so any toast or state write inside submitFeedback
                    // happens on the UI thread.
                    scope.launch(Dispatchers.Main) { submitFeedback(context, messageText, contactInfo, isSubmitting) }
                }
            }
        ) {
            Text(stringResource(if (isSubmitting.value) R.string.feedback_btn_sending else R.string.feedback_btn_send))
        }

        Row {
            TextButton(
                onClick = {
                    try {
                        uriHandler.openUri(LicenseHelper.DEFAULT_HELP_URL)
                    } catch (e: Exception) {
                        Toast.makeText(context, R.string.toast_browser_error, Toast.LENGTH_SHORT).show()
                    }
                },
                content = singletons.helpCenterLabel
            )
            TextButton(onClick = { showContact = true }, content = singletons.contactUsLabel)
        }
        TextButton(onClick = { context.startActivity(Intent(context, LicenseScreen::class.java)) }) {
            Text(stringResource(R.string.info_license))
        }
    }

    // Shown only while showContact is true; both OK and an outside tap close it.
    if (showContact) {
        AlertDialog(
            onDismissRequest = { showContact = false },
            confirmButton = { TextButton(onClick = { showContact = false }, content = singletons.okButtonText) },
            title = { Text(stringResource(R.string.contact_dialog_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.contact_dialog_desc))
                    // Pairs of a label resource and a LicenseHelper constant, each drawn as one
                    // row in this order.
                    listOf(
                        R.string.contact_label_qq to LicenseHelper.QQ_NUMBER,
                        R.string.contact_label_wechat to LicenseHelper.WECHAT_ID,
                        R.string.contact_label_email to LicenseHelper.EMAIL_ADDRESS
                    ).forEach { (label, value) ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(stringResource(label))
                            Text(value)
                        }
                    }
                }
            }
        )
    }
}
