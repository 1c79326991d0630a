/*
 * Animates the camera to a coordinate at zoom 18, then moves the marker there.
 */
package com.example.showcode

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

/**
 * Animate camera to a LatLng and set marker
 */
suspend fun animateToLatLng(
    cameraPositionState: CameraPositionState,
    latLng: LatLng,
    setMarkerPosition: (LatLng?) -> Unit
) {
    cameraPositionState.animate(CameraUpdateFactory.newLatLngZoom(latLng, 18f))
    // Reached only once the suspending animate call returns, so the marker appears after the
    // camera arrives.
    setMarkerPosition(latLng)
}
