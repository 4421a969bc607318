package com.obdetix.tracerec

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Posts the message and contact info to the server, shows a toast with the result and clears the form on success. */
suspend fun submitFeedback(
    context: Context,
    messageText: MutableState<String>,
    contactInfo: MutableState<String>,
    isSubmitting: MutableState<Boolean>
) {
    // Both fields are read once, before the post; text typed after this point is not sent.
    val feedbackText = messageText.value
    val contactInfoText = contactInfo.value
    val success = postFeedbackToServer(context, feedbackText, contactInfoText)
    // Reset on both outcomes, before either toast.
    isSubmitting.value = false
    if (success) {
        Toast.makeText(context, R.string.feedback_toast_success, Toast.LENGTH_LONG).show()
        // Cleared only on success, so a failed message stays in the form for a retry.
        messageText.value = ""
        contactInfo.value = ""
    } else {
        Toast.makeText(context, R.string.feedback_toast_failure, Toast.LENGTH_LONG).show()
    }
}
