/*
 * Keeps a current location from the network provider, and from GPS when fine permission is
 * granted. It reverse-geocodes each fix on a background thread and builds a two-line timestamp and
 * place text, then draws that text as a draggable overlay. WatermarkWidgetContent polls once a
 * second: while shown it calls startLocationUpdates and reads getFormattedWatermarkText, otherwise
 * it calls stopLocationUpdates, and locationStopped makes repeated calls of either return early.
 * Coordinates are written at once on each fix, but formattedAddress is written later from an IO
 * coroutine. Dragging moves the window and records the position in VideoOverlayController, and
 * confirming the dialog that follows stores it in shared preferences.
 */
package com.obdetix.tracerec

import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.ConfigurationCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Registers itself as the listener for both providers, so every fix from either one arrives
 * through onLocationChanged.
 */
class WatermarkManager(private val context: Context) : LocationListener {

    companion object {
        private const val TAG = "WatermarkManager"
    }

    /**
     * Null when the service is unavailable. Every use goes through ?., so all location work is
     * then skipped.
     */
    private val locationManager: LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * A value of 0.0 in either coordinate is read by getFormattedWatermarkText as "no fix yet".
     */
    private var currentLat: Double = 0.0
    private var currentLng: Double = 0.0

    // Default placeholder text
    private var formattedAddress: String = context.getString(R.string.watermark_getting_address)

    // Geocoding locale preference
    private var geocoderLocale: Locale = Locale.getDefault()

    // Tracks whether location updates are stopped
    private var locationStopped = true

    /**
     * Starts true, so the first startLocationUpdates call proceeds.
     */
    fun isLocationStopped(): Boolean = locationStopped

    /**
     * Checks permissions and requests both Network and GPS location updates.
     */
    fun startLocationUpdates() {
        if (!locationStopped) return // Prevent duplicate updates if already started
        // Set before the permission check so that a call made while registration is under way
        // returns at the guard above.
        locationStopped = false

        val hasFine = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarse = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // With neither permission granted, nothing is seeded or registered.
        if (!hasFine && !hasCoarse) {
            locationStopped = true // so a start after the permission is granted registers
            return
        }

        try {
            // Seed with the newer last known location of both providers (GPS needs the fine
            // permission; with coarse alone only the network provider is used)
            val lastGps = if (hasFine) locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER) else null
            // Network lookups need only coarse permission, so this runs whenever either permission
            // is granted.
            val lastNet = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            // Prefers the newer fix by its time field: a GPS time of 1000 against a network time
            // of 900 picks GPS. If one is null, the other is used; if both are null, nothing is
            // seeded.
            val bestLast = if (lastGps != null && lastNet != null) {
                if (lastGps.time > lastNet.time) lastGps else lastNet
            } else lastGps ?: lastNet

            // Seeding fills the coordinates before the first callback arrives, so the text can
            // leave its "locating" state at once.
            bestLast?.let { updateLocation(it) }

            // Register updates on Network Provider
            if (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                // Network updates come at most every 1000 ms and only after at least 1 m of
                // movement.
                locationManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000L, 1f, this
                )
            }

            // Register updates on GPS Provider
            if (hasFine && locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                // GPS updates come at most every 3000 ms and only after at least 5 m of movement.
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 3000L, 5f, this
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error requesting location updates", e)
        }
    }

    /**
     * Coordinates change at once; the address follows asynchronously. Each fix launches its own
     * coroutine, so several lookups can run at the same time.
     */
    private fun updateLocation(location: Location) {
        currentLat = location.latitude
        currentLng = location.longitude

        // Geocode on a background thread
        CoroutineScope(Dispatchers.IO).launch {
            // The address is replaced only when geocoding finishes, and only if no newer fix came
            // meanwhile. Until then the previous text stays in use.
            val address = getDetailedAddressFromCoordinates(location.latitude, location.longitude)
            // Suppose fix A is followed by fix B before A's lookup ends. A's result no longer
            // matches the stored coordinates and is dropped. An empty result from a failed lookup
            // is still stored when the coordinates match.
            if (currentLat == location.latitude && currentLng == location.longitude) formattedAddress = address
        }
    }

    /**
     * Stops listening for location changes safely.
     */
    fun stopLocationUpdates() {
        // Makes the once-a-second calls from the composable cheap while the overlay is hidden.
        if (locationStopped) return
        locationStopped = true

        try {
            // One removeUpdates call unregisters this listener from both providers, since the same
            // instance was passed to each.
            locationManager?.removeUpdates(this)
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Generates the two-line watermark text: timestamp and location.
     */
    fun getFormattedWatermarkText(): String {
        // Uses local time in 24-hour format, for example "2024-01-31 14:05:09".
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // The cases are checked in order. With no fix yet, the result is the "locating" string.
        // With a resolved address, the address is shown. Otherwise the coordinates are shown to 4
        // decimals, for example "Lat: 31.2304, Lng: 121.4737".
        val locationDisplay = when {
            currentLat == 0.0 || currentLng == 0.0 -> {
                context.getString(R.string.watermark_gps_locating)
            }
            // The address is compared with the same placeholder resource it starts with, so the
            // placeholder is never shown as an address. An empty address, stored after a failed
            // lookup, falls through to the coordinates.
            formattedAddress.isNotEmpty() &&
                    formattedAddress != context.getString(R.string.watermark_getting_address) -> {
                formattedAddress
            }
            else -> {
                "Lat: %.4f, Lng: %.4f".format(Locale.getDefault(), currentLat, currentLng)
            }
        }
        // The single newline is the separator that WatermarkWidgetContent splits on.
        return "$timestamp\n$locationDisplay"
    }

    /**
     * Resolves latitude and longitude into a detailed street address.
     */
    @Suppress("DEPRECATION")
    private fun getDetailedAddressFromCoordinates(latitude: Double, longitude: Double): String {
        return try {
            // geocoderLocale can be changed by an earlier result, so later lookups may use a
            // different locale from the device default.
            val geocoder = Geocoder(context, geocoderLocale)
            // This is a blocking, deprecated call, which the Suppress covers. It runs on the IO
            // dispatcher via updateLocation and asks for at most one result.
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
                // Missing fields become empty strings, so the checks below only test for
                // emptiness.
                val state = address.adminArea ?: ""
                val city = address.locality ?: ""
                val subLocality = address.subLocality ?: ""
                val street = address.thoroughfare ?: ""
                val featureName = address.featureName ?: ""

                // Use the result's locale for later lookups when it names a country
                val addressCountry = address.locale
                if (addressCountry != null && addressCountry.country.isNotEmpty()) {
                    geocoderLocale = addressCountry
                }

                val suffix = StringBuilder()

                // The parts are joined with no separator, and the state is used only in a
                // comparison. With city "A", street "B Rd" and feature "12", the result is "AB
                // Rd12". If the city equals the state, the city is left out. If the street
                // contains the feature name, the feature is left out.
                if (city.isNotEmpty() && city != state) {
                    suffix.append(city)
                }
                if (street.isNotEmpty()) {
                    suffix.append(street)
                }
                if (featureName.isNotEmpty() && !street.contains(featureName)) {
                    suffix.append(featureName)
                }

                val result = suffix.toString()

                // When every part is empty, the first address line is used, and the "unknown
                // address" string is used if that line is null.
                if (result.isNotEmpty()) {
                    result
                } else {
                    // Fall back to the first address line
                    address.getAddressLine(0) ?: context.getString(R.string.watermark_unknown_address)
                }
            } else {
                ""
            }
        } catch (e: Exception) {
            // A geocoder failure returns "", which updateLocation may store, so the display falls
            // back to coordinates.
            Log.e(TAG, "Geocoder detailed parse failed", e)
            ""
        }
    }

    // LocationListener interface callbacks
    override fun onLocationChanged(location: Location) {
        // Called for fixes from both the network and GPS providers.
        updateLocation(location)
    }

    /**
     * The provider callbacks below do nothing. A disabled provider is not re-registered until stop
     * and start are called again.
     */
    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}

/**
 * Renders the watermark overlay. isShowingCheck controls whether location is tracked. composeView
 * and windowManager are needed only for dragging, and the drag is skipped if either is null.
 */
@Composable
fun WatermarkWidgetContent(
    context: Context,
    watermarkManager: WatermarkManager,
    windowManager: WindowManager?,
    composeView: ComposeView?,
    isShowingCheck: () -> Boolean
) {
    var showSaveDialog by remember { mutableStateOf(false) }
    // Shows the loading string until the first poll while shown. That string has no newline, so
    // the address line starts empty.
    var watermarkText by remember { mutableStateOf(context.getString(R.string.watermark_default_loading)) }

    // 通过协程每秒轮询显示状态，显示时启动定位并刷新水印文本，否则停止定位
    LaunchedEffect(Unit) {
        while (isActive) {
            val showing = isShowingCheck()
            if (showing) {
                // This runs every second while shown, but after the first call
                // startLocationUpdates returns at its guard. stopLocationUpdates behaves the same
                // way when hidden.
                watermarkManager.startLocationUpdates()
                watermarkText = watermarkManager.getFormattedWatermarkText()
            } else {
                watermarkManager.stopLocationUpdates()
            }
            // Sets both the refresh rate of the time text and the delay before location starts or
            // stops after a visibility change.
            delay(1000)
        }
    }

    // Splitting on the newline gives the date as part 0 and the place as part 1. Missing parts
    // render as empty text.
    val parts = watermarkText.split("\n")
    val dateText = if (parts.isNotEmpty()) parts[0] else ""
    val addressText = if (parts.size > 1) parts[1] else ""

    Row(
        modifier = Modifier
            .padding(8.dp)
            .pointerInput(Unit) {
                // Every drag opens the save dialog when it ends, even a tiny one.
                detectDragGestures(
                    onDragStart = {},
                    onDragEnd = {
                        showSaveDialog = true
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        if (composeView != null) {
                            // The drag works only when the view is hosted with
                            // WindowManager.LayoutParams. Otherwise the gesture is consumed and
                            // nothing moves.
                            val params = composeView.layoutParams as? WindowManager.LayoutParams
                            if (params != null && windowManager != null) {
                                params.x += dragAmount.x.toInt()
                                // y is subtracted while x is added, so a downward drag lowers
                                // params.y.
                                params.y -= dragAmount.y.toInt()
                                // The last position is kept here so the dialog's confirm button
                                // can persist it.
                                VideoOverlayController.savedX = params.x
                                VideoOverlayController.savedY = params.y
                                try {
                                    // updateViewLayout throws if the view is no longer attached to
                                    // the window manager, so the error is logged and the drag goes
                                    // on.
                                    windowManager.updateViewLayout(composeView, params)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                )
            },
        verticalAlignment = Alignment.CenterVertically, // 全局垂直居中对齐
        horizontalArrangement = Arrangement.Start
    ) {
        // 1. 左侧品牌标识 (Trace Rec) 居中
        val currentLocale = ConfigurationCompat.getLocales(LocalConfiguration.current)[0]
        // A null locale makes the safe-call equals return false, so the English brand text is
        // used.
        val brandText = if (currentLocale?.language.equals("zh", ignoreCase = true)) {
            "迹\n录"
        } else {
            "Trace\nR e c"
        }
        
        // The two-line brand text is drawn in half-transparent white with a soft gray shadow,
        // matching the date and address lines.
        Text(
            text = brandText,
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 18.sp,
            lineHeight = 19.sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(
                shadow = Shadow(
                    color = Color(0xFF7F7F7F).copy(alpha = 0.5f), // 半透明灰色阴影
                    offset = Offset(1f, 1f),
                    blurRadius = 4f
                )
            ),
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)
        )

        // 2. 金色竖线
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(40.dp)
                .background(Color(0xFFFFCC00).copy(alpha = 0.25f), RoundedCornerShape(1.5.dp))
        )

        // Adds an 8 dp gap between the divider and the date and address column.
        Spacer(modifier = Modifier.width(8.dp))

        // 3. 右侧日期与地址左对齐
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // The date line is drawn in the same half-transparent style as the brand text.
            Text(
                text = dateText,
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color(0xFF7F7F7F).copy(alpha = 0.5f), // 半透明灰色阴影
                        offset = Offset(0.5f, 0.5f),
                        blurRadius = 4f
                    )
                )
            )
            // Empty until the manager produces its second line.
            Text(
                text = addressText,
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color(0xFF7F7F7F).copy(alpha = 0.5f), // 半透明灰色阴影
                        offset = Offset(0.5f, 0.5f),
                        blurRadius = 4f
                    )
                )
            )
        }
    }

    // 拖拽停止后弹窗
    if (showSaveDialog) {
        // Confirm writes the position recorded during the drag to preferences. Cancel or dismiss
        // only closes the dialog, and the window stays where it was dragged.
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            title = { Text(context.getString(R.string.dialog_save_position_title)) },
            text = { Text(context.getString(R.string.dialog_save_position_message)) },
            confirmButton = {
                TextButton(onClick = {
                    val prefs = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putInt("watermark_pos_x", VideoOverlayController.savedX)
                        .putInt("watermark_pos_y", VideoOverlayController.savedY)
                        .apply()
                    showSaveDialog = false
                }) {
                    Text(context.getString(R.string.dialog_ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showSaveDialog = false }) {
                    Text(context.getString(R.string.action_cancel))
                }
            }
        )
    }
}
