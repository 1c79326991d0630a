/*
 * Starts the app on the map screen, drawn inside a Material 3 theme with the dark colour scheme.
 * The activity keeps no state of its own.
 */
package com.example.showcode

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme

// Launcher: opens the map screen.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                MapScreen()
            }
        }
    }
}
