package com.obdetix.tracerec

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

object VideoOverlay {

    /**
     * The camera the overlay would draw: the front camera's id (else the first camera), or null
     * when the device has none. The same camera serves both orientations.
     */
    fun getCameraItem(context: Context, isLandscape: Boolean): String? {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return null
        val ids = manager.cameraIdList
        return ids.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        } ?: ids.firstOrNull()
    }
}
