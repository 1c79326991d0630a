package com.example.showcode

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so the calling coroutine waits here.
 */
private suspend fun showErrorSnackbar(state: SnackbarHostState, errorMsg: String) {
    state.showSnackbar(errorMsg)
}
