package com.example.showcode

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helper function to launch the camera animation.
// Triggers the animateToPosition function within a coroutine.
fun launchCameraAnimation(
    scope: CoroutineScope,  // Coroutine scope for launching asynchronous tasks
    cameraPositionState: CameraPositionState,  // CameraPositionState to control the map camera
    position: LatLng,  // Target position for the camera
    zoom: Float  // Zoom level to apply during the camera animation
) {
    // Launch a coroutine to asynchronously execute the camera animation.
    scope.launch {
        // Call animateToPosition to perform the animation.
        animateToPosition(cameraPositionState, position, zoom)
    }
}
