package com.example.showcode

import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay

// Helper function for delayed marker update.
// Updates the marker position after a short delay.
// markerPosition: MutableState for storing the marker location.
// newPosition: The new LatLng to set for the marker.
suspend fun delayedMarkerUpdate(markerPosition: MutableState<LatLng?>, newPosition: LatLng) {
    // The delay suspends rather than blocks; cancelling the calling coroutine during it leaves the
    // marker unchanged.
    delay(50)  // 50ms delay before updating
    markerPosition.value = newPosition  // Update marker position
}
