package com.example.showcode

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.rememberMarkerState

// Composable to display a marker on the map for the selected location.
// If selectedMarkerPosition is not null, a marker is added to the map.
// The marker is keyed by the position's coordinates.
@Composable
fun SelectedLocationMarker(selectedMarkerPosition: MutableState<LatLng?>) {
    // Null shows no marker.
    selectedMarkerPosition.value?.let { position ->  // Check if a point is selected
        key(position.latitude.toString() + "," + position.longitude.toString()) {
            // The key gives each coordinate pair its own composition group, so rememberMarkerState
            // is recreated with the new position instead of keeping the old one.
            Marker(
                state = rememberMarkerState(position = position),  // Marker state
                title = "Selected Location"  // Marker title
            )
        }
    }
}
