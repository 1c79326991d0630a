/*
 * Starts a coroutine in the given scope that runs loggingCameraMove, so code that cannot suspend
 * can start a camera move whose errors are logged rather than thrown.
 */
package com.example.showcode

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

//Camera Move with Logging Launcher Helper
fun loggingCameraMoveLauncher(
    scope: CoroutineScope,
    cameraPositionState: CameraPositionState,
    position: LatLng,
    zoom: Float
) {
    scope.launch {
        loggingCameraMove(
            cameraPositionState,
            position,
            zoom
        )
    }
}
