/*
 * Sets the map camera to a point and zoom at once, then animates to the same target, as
 * cameraMoveToPosition does, but inside a try block.
 */
package com.example.showcode

import android.util.Log
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

//Camera Move with Logging
suspend fun loggingCameraMove(
    cameraPositionState: CameraPositionState,
    position: LatLng,
    zoom: Float
) {
    try {
        cameraPositionState.position = CameraPosition.fromLatLngZoom(position, zoom)
        cameraPositionState.animate(
            CameraUpdateFactory.newLatLngZoom(position, zoom)
        )
    } catch (e: Exception)
    {
        // Any exception from either step is logged with its message under the MAP_DEBUG tag and is
        // not rethrown, so the caller carries on normally.
        Log.e("MAP_DEBUG", "Camera update error: ${e.message}")
    }
}
