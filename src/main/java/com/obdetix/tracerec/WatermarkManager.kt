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

/**
 * Keeps the latest coordinates and a geocoded address so the watermark text can be built on
 * demand.
 */
class WatermarkManager(private val context: Context) : LocationListener {

    companion object {
        private const val TAG = "WatermarkManager"
    }

    private val locationManager: LocationManager? =
        context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    /**
     * 0.0 doubles as "no fix yet". The watermark shows the locating text while either coordinate
     * is zero.
     */
    private var currentLat: Double = 0.0
    private var currentLng: Double = 0.0

    // Default placeholder text
    private var formattedAddress: String = context.getString(R.string.watermark_getting_address)

    // Geocoding locale preference
    private var geocoderLocale: Locale = Locale.getDefault()

    // Tracks whether location updates are stopped
    private var isLocationStoped = true

    fun LocationStoped(): Boolean = isLocationStoped

    /**
     * Checks permissions and requests both Network and GPS location updates.
     */
    fun startLocationUpdates() {
        if (!isLocationStoped) return // Prevent duplicate updates if already started
        isLocationStoped = false

        val hasFine = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarse = ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Without either permission nothing is registered and no last location is seeded.
        if (!hasFine && !hasCoarse) {
            return
        }

        try {
            // Seed with the newer last known location of both providers
            val lastGps = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val lastNet = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            // Picks the fix with the later time. If only one provider has a fix, that one is used.
            // If neither has one, nothing is seeded.
            val bestLast = if (lastGps != null && lastNet != null) {
                if (lastGps.time > lastNet.time) lastGps else lastNet
            } else lastGps ?: lastNet

            bestLast?.let { updateLocation(it) }

            // Register updates on Network Provider
            if (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                // Network updates arrive at most every 1000 ms or 1 m of movement. GPS updates
                // arrive every 3000 ms or 5 m.
                locationManager?.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 1000L, 1f, this
                )
            }

            // Register updates on GPS Provider
            if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                locationManager?.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 3000L, 5f, this
                )
            }
        } catch (e: Exception) {
            // A SecurityException from any location call lands here, so one or both providers may
            // stay unregistered.
            Log.e(TAG, "Error requesting location updates", e)
        }
    }

    private fun updateLocation(location: Location) {
        currentLat = location.latitude
        currentLng = location.longitude

        // Geocode on a background thread
        CoroutineScope(Dispatchers.IO).launch {
            // The address is replaced only when geocoding finishes. Until then the previous text
            // stays in use.
            formattedAddress = getDetailedAddressFromCoordinates(currentLat, currentLng)
        }
    }

    /**
     * Stops listening for location changes safely.
     */
    fun stopLocationUpdates() {
        // Returns early when not started, so removeUpdates runs at most once per start.
        if (isLocationStoped) return
        isLocationStoped = true

        try {
            locationManager?.removeUpdates(this)
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Generates the two-line watermark text: timestamp and location.
     */
    fun getFormattedWatermarkText(): String {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val locationDisplay = when {
            currentLat == 0.0 || currentLng == 0.0 -> {
                context.getString(R.string.watermark_gps_locating)
            }
            // The placeholder and an empty geocode result both fall through to raw coordinates,
            // such as "Lat: 51.5074, Lng: -0.1278".
            formattedAddress.isNotEmpty() &&
                    formattedAddress != context.getString(R.string.watermark_getting_address) -> {
                formattedAddress
            }
            else -> {
                "Lat: %.4f, Lng: %.4f".format(Locale.getDefault(), currentLat, currentLng)
            }
        }
        return "$timestamp\n$locationDisplay"
    }

    /**
     * Resolves latitude and longitude into a detailed street address.
     */
    @Suppress("DEPRECATION")
    private fun getDetailedAddressFromCoordinates(latitude: Double, longitude: Double): String {
        // Any failure yields "", which makes the watermark show coordinates instead.
        return try {
            val geocoder = Geocoder(context, geocoderLocale)
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            // No match also returns "", which leads to the same coordinate fallback.
            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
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

                // Skips the city when it equals the state, so the same name is not repeated.
                if (city.isNotEmpty() && city != state) {
                    suffix.append(city)
                }
                if (street.isNotEmpty()) {
                    suffix.append(street)
                }
                // Drops featureName when the street text already contains it.
                if (featureName.isNotEmpty() && !street.contains(featureName)) {
                    suffix.append(featureName)
                }

                val result = suffix.toString()

                // An empty suffix means none of city, street or featureName was usable.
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
            Log.e(TAG, "Geocoder detailed parse failed", e)
            ""
        }
    }

    // LocationListener interface callbacks
    override fun onLocationChanged(location: Location) {
        updateLocation(location)
    }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
