/*
 * Moves the map camera to a point and zoom level in two steps: it sets the position at once, then
 * runs an animation to the same target and suspends until that animation ends.
 */
package com.example.showcode

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

//Simple Camera Movement
suspend fun cameraMoveToPosition(
    cameraPositionState: CameraPositionState,
    position: LatLng,
    zoom: Float
) {
    cameraPositionState.position = CameraPosition.fromLatLngZoom(
        position,
        zoom
    )
    cameraPositionState.animate(
        CameraUpdateFactory.newLatLngZoom(
            position,
            zoom
        )
    )
}
