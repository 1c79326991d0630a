/*
 * Waits 50 milliseconds, then writes the new coordinates into the shared marker state, so
 * composables that read it redraw the marker there.
 */
package com.example.showcode

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay

// Delayed Marker Move Helper
suspend fun moveMarkerAfterDelay(
    newPosition: LatLng,
    markerPosition: MutableState<LatLng>
) {
    delay(50)
    markerPosition.value = newPosition
}
