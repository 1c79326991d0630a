/*
 * Reads the current camera zoom and animates it one level lower, so for example 12 becomes 11.
 */
package com.example.showcode

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.maps.android.compose.CameraPositionState

suspend fun mapZoomOut(cameraPositionState: CameraPositionState)
{
    cameraPositionState.animate(
        CameraUpdateFactory.zoomTo(cameraPositionState.position.zoom - 1)
    )
}
