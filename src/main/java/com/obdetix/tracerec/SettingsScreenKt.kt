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

@Suppress("ktlint:standard:backing-property-naming", "ObjectPropertyName")
object ComposableSingletonsSettingsScreenKt {
    internal val `lambda$662957227`: @Composable RowScope.() -> Unit = @Composable {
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

    internal val `lambda$-1722192364`: @Composable RowScope.() -> Unit = @Composable {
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

    internal val `lambda$1782053314`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_ok),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$-425338044`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_cancel),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$-1520870519`: @Composable () -> Unit = @Composable {
        Text(text = "", modifier = Modifier, fontSize = TextUnit.Unspecified)
    }

    internal val `lambda$-1329507631`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.stream_url_label),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$-695208622`: @Composable () -> Unit = @Composable {
        Text(
            text = "rtmp://...、rtsp://...、srt://...",
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$736412218`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.stream_key_label),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$-1956348588`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.license_key_label),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$-1437165757`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.btn_activate),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$903420305`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_reset_title),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$1376939248`: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_reset_message),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$-1675030920`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_ok),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    internal val `lambda$-727993034`: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(R.string.dialog_cancel),
            modifier = Modifier,
            fontSize = TextUnit.Unspecified,
        )
    }

    // The slider thumb surface has no content of its own.
    internal val `lambda$-26218234`: @Composable () -> Unit = @Composable { }

    internal val `lambda$-1072761109`: @Composable (SliderState) -> Unit = @Composable { it ->
        Surface(
            modifier = Modifier.size(16.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
            shadowElevation = 0.dp,
            tonalElevation = 0.dp,
            content = `lambda$-26218234`,
        )
    }

    internal val `lambda$1565199946`: @Composable (SliderState) -> Unit = @Composable { sliderState ->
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
