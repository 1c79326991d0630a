/*
 * Shows the given message in a snackbar and suspends until that snackbar is dismissed or its
 * action is performed.
 */
package com.example.showcode

import androidx.compose.material3.SnackbarHostState

//Error Snackbar Helper
suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    errorMsg: String ) {
    snackbarHostState.showSnackbar(errorMsg)
}
