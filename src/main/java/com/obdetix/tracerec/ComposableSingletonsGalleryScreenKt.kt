/*
 * Holds fixed icon and text slot contents as lambdas stored in object properties, so each property
 * is created once and every caller reuses the same lambda instance. Theme colors and string
 * resources are read only when a lambda runs inside composition, so the result follows the current
 * MaterialTheme and locale. Lambdas with a RowScope receiver can only be invoked where a RowScope
 * is the receiver, while the others take no receiver.
 */
package com.obdetix.tracerec

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, state-free composable lambdas used by the gallery screen.
internal object ComposableSingletonsGalleryScreenKt {
    /**
     * The content description is a fixed literal rather than a resource, and the onSurfaceVariant
     * tint keeps this 16.dp icon muted next to primary content.
     */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Share,
            "Share",
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The error color sets this delete icon apart from the neutral share and transfer icons at the
     * same 16.dp size.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.DeleteOutline,
            "Delete",
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.error
        )
    }

    internal val transferIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.OpenInNew,
            "Transfer",
            Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * At 24.dp this is larger than the 16.dp action icons, and its description comes from
     * refresh_media_library, so it is resolved again whenever composition runs under a different
     * locale.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            stringResource(R.string.refresh_media_library),
            Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * The RowScope receiver means this text can only be placed where a RowScope is the receiver.
     */
    internal val multiSelectText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.multi_select),
            fontWeight = FontWeight.Medium
        )
    }

    internal val cancelSelectionText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * A null content description marks the icon as decorative, so accessibility services skip it,
     * and the Box centers the 20.dp icon within whatever size it is given.
     */
    internal val videoLibraryIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                Icons.Default.VideoLibrary,
                null,
                Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    internal val deleteConfirmTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.delete_confirm_title),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Both this and the batch confirm text resolve record_delete_title in the error color, so
     * single and batch confirm buttons read the same.
     */
    internal val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.record_delete_title),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The same action_cancel resource also backs cancelSelectionText and
     * batchDeleteCancelButtonText.
     */
    internal val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Shares the bold title style of deleteConfirmTitle but uses the batch_delete_title resource.
     */
    internal val batchDeleteTitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.batch_delete_title),
            fontWeight = FontWeight.Bold
        )
    }

    internal val batchDeleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.record_delete_title),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }

    internal val batchDeleteCancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.action_cancel),
            fontWeight = FontWeight.Bold
        )
    }
}
