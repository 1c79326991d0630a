package com.example.showcode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Composable to display a toggle icon for address search mode.
// The icon changes between Public and GpsFixed based on the current search mode.
@Composable
fun AddressModeIcon(isAddressMode: MutableState<Boolean>) {
    // Reading the value during composition makes the icon recompose when the mode changes; this
    // composable never writes it.
    Icon(
        imageVector = if (isAddressMode.value) Icons.Default.Public else Icons.Default.GpsFixed,
        contentDescription = "Toggle Search Mode",
        tint = Color.White
    )
}
