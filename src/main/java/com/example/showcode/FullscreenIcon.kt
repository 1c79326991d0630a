package com.example.showcode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

// Composable to display a toggle icon for fullscreen mode.
// The icon changes between OpenInFull and CloseFullscreen based on the current fullscreen state.
@Composable
fun FullscreenIcon(fullscreenMode: MutableState<Boolean>) {
    // Icon and content description come from the same flag, so they always agree; the description
    // names the action rather than the current state.
    Icon(
        imageVector = if (fullscreenMode.value) Icons.Filled.CloseFullscreen else Icons.Filled.OpenInFull,
        contentDescription = if (fullscreenMode.value) "Exit Fullscreen" else "Enter Fullscreen",
        tint = Color.White
    )
}
