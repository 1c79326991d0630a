package com.example.showcode

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.delay

// Animates the camera to a new position (LatLng) and zoom level after a short delay.
suspend fun animateToPosition(
    cameraPositionState: CameraPositionState,  // CameraPositionState to manage map camera position
    position: LatLng,  // Target position (latitude and longitude)
    zoom: Float  // Zoom level to apply during the animation
) {
    // Cancelling the calling coroutine within these 150 ms means animate is never called, so the
    // camera stays where it is.
    delay(150)  // Short delay before animating

    // Create a camera update to animate the camera to the given LatLng and zoom level.
    val cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, zoom)

    // Animate the camera to the new position.
    cameraPositionState.animate(cameraUpdate)
}
