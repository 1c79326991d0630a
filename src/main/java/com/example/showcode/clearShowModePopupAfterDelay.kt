package com.example.showcode

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Helper function to clear the "showModePopup" after a 2 second delay.
suspend fun clearShowModePopupAfterDelay(showModePopup: MutableState<String?>) {
    // Cancellation during the wait leaves the popup text in place.
    delay(2000)  // 2-second delay before clearing popup
    showModePopup.value = null  // Clear popup
}
