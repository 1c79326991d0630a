package com.example.showcode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.SatelliteAlt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.google.maps.android.compose.MapType

// Composable to display a toggle icon for map type.
// The icon changes between Map and SatelliteAlt based on the current map type.
@Composable
fun MapTypeIcon(mapType: MutableState<MapType>) {
    // Only NORMAL shows the Map icon; every other map type, including satellite, terrain and
    // hybrid, shows SatelliteAlt. The icon recomposes when mapType changes.
    Icon(
        imageVector = if (mapType.value == MapType.NORMAL) Icons.Default.Map else Icons.Default.SatelliteAlt,
        contentDescription = "Toggle Map Type",
        tint = Color.White
    )
}
