package com.obdetix.tracerec

import androidx.compose.runtime.Composable

/** First version of the licence rows on the settings page; the licence issue completes it. */
@Composable
fun LicenseSettingsSection() {
}
