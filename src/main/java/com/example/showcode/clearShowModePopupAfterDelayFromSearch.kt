package com.example.showcode

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Helper function to clear the "showModePopup" after a 2 second delay.
suspend fun clearShowModePopupAfterDelayFromSearch(showModePopup: MutableState<String?>) {
    // Cancelled before 2000 ms elapse, the popup is not cleared.
    delay(2000)  // 2-second delay before clearing popup
    showModePopup.value = null  // Clear popup
}
