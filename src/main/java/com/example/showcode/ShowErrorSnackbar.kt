package com.example.showcode

import androidx.compose.material3.SnackbarHostState

//Error Snackbar Helper
suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    errorMsg: String ) {
    // Suspends until the snackbar is dismissed or its action is performed.
    snackbarHostState.showSnackbar(errorMsg)
}
