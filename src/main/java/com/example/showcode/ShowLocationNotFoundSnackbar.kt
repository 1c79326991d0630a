package com.example.showcode

import androidx.compose.material3.SnackbarHostState

/**
 * Show snackbar when location details are not found
 */
suspend fun showLocationNotFoundSnackbar(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed, so the caller waits on it.
    snackbarHostState.showSnackbar("Could not find location details")
}
