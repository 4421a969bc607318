/*
 * Holds the fixed composable lambdas of the settings screen in one shared object. Each label,
 * button text and slider part is then a single instance that callers pass as a slot, not a new
 * lambda on each recomposition. Most read a string resource, so their text follows the current
 * locale when composed. Lambdas with a RowScope receiver fit Button and TextButton content slots.
 * The plain ones fit text field label and placeholder slots and dialog title or text slots. The
 * two taking a SliderState fit a Slider's thumb and track.
 */
package com.obdetix.tracerec

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsSettingsScreenKt {
    /**
     * Small, bold, primary-coloured link text; the Row centres it vertically inside the button.
     */
    internal val helpCenterLabel: @Composable RowScope.() -> Unit = @Composable {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier,
            content = {
                Text(
                    text = stringResource(R.string.cd_help_center),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }

    /**
     * Same styling as helpCenterLabel, so the two links shown side by side match.
     */
    internal val contactUsLabel: @Composable RowScope.() -> Unit = @Composable {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier,
            content = {
                Text(
                    text = stringResource(R.string.cd_contact_us),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        )
    }

    /**
     * An unspecified font size lets the surrounding text style decide the size.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_ok),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    /**
     * Gives the same output as resetCancelButtonText.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_cancel),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    /**
     * Renders an empty Text rather than nothing, so it still takes a line's height.
     */
    internal val emptyText: @Composable () -> Unit = @Composable {
        Text(text = "", modifier = Modifier, fontSize = TextUnit.Unspecified)
    }

    internal val streamUrlLabel: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.stream_url_label),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    /**
     * A literal list of the accepted URL schemes, not a resource, so it reads the same in every
     * language.
     */
    internal val streamUrlPlaceholder: @Composable () -> Unit = @Composable {
        Text(
            text = "rtmp://...、rtsp://...、srt://...",
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val streamKeyLabel: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.stream_key_label),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    /**
     * Label slot for the licence key field in LicenseSettingsSection.
     */
    internal val licenseKeyLabel: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.license_key_label),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    /**
     * Content slot of the activate button in LicenseSettingsSection.
     */
    internal val activateButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.btn_activate),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val resetDialogTitle: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_reset_title),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val resetDialogMessage: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_reset_message),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    /**
     * Shares dialog_ok with okButtonText but is drawn in the theme's error colour.
     */
    internal val resetConfirmButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_ok),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    /**
     * Plain-coloured counterpart of resetConfirmButtonText.
     */
    internal val resetCancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_cancel),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    // The slider thumb surface has no content of its own.
    internal val sliderThumbContent: @Composable () -> Unit = @Composable { }

    /**
     * A 16 dp primary circle with no shadow or tonal tint. The SliderState is ignored, so the
     * thumb looks the same at every value.
     */
    internal val sliderThumb: @Composable (SliderState) -> Unit = @Composable { it ->
        Surface(
            modifier = Modifier.size(16.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
            shadowElevation = 0.dp,
            tonalElevation = 0.dp,
            content = sliderThumbContent,
        )
    }

    /**
     * A 4 dp track with transparent ticks, so any steps leave no dots. The active part is primary
     * and the rest is surfaceVariant.
     */
    internal val sliderTrack: @Composable (SliderState) -> Unit = @Composable { sliderState ->
        SliderDefaults.Track(
            sliderState = sliderState,
            modifier = Modifier.height(4.dp),
            colors = SliderDefaults.colors(
                activeTrackColor = MaterialTheme.colorScheme.primary,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant,
                inactiveTickColor = Color.Transparent,
            ),
        )
    }
}
