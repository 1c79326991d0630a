/*
 * Starts a coroutine in the given scope that runs cameraMoveToPosition, so code that cannot
 * suspend, such as a click handler, can move the camera without waiting for it.
 */
package com.example.showcode

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

//Camera Movement Launcher Helper
fun cameraMoveLauncher(
    scope: CoroutineScope,
    cameraPositionState: CameraPositionState,
    position: LatLng,
    zoom: Float
) {
    // launch returns at once; the move runs later and stops if the scope is cancelled.
    scope.launch {
        cameraMoveToPosition(
            cameraPositionState,
            position,
            zoom
        )
    }
}
