/*
 * Draws a row with a small circular clear button that shows only while the query is non-empty.
 * Tapping it resets the search through the caller's setters: empty query, no selected address, no
 * marker, no suggestions and no QR bitmap. The composable keeps no state of its own, so the button
 * hides only once the caller recomposes it with the emptied query.
 */
package com.example.showcode

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng

/**
 * Row holding the clear button, shown while the query is not empty
 */
@Composable
fun mapSearchRowContent(
    query: String,
    setQuery: (String) -> Unit,
    setSelectedAddress: (String?) -> Unit,
    setMarkerPosition: (LatLng?) -> Unit,
    setSuggestions: (List<com.google.android.libraries.places.api.model.AutocompletePrediction>) -> Unit,
    setQrBitmap: (Bitmap?) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Clear button
        if (query.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(Color.DarkGray, CircleShape)
                    .shadow(4.dp, CircleShape)
                    .clickable {
                        setQuery("")
                        setSelectedAddress(null)
                        setMarkerPosition(null)
                        // An empty list is passed rather than null, because this setter takes a
                        // non-null list.
                        setSuggestions(emptyList())
                        setQrBitmap(null)
                    },
                contentAlignment = Alignment.Center
            ) {
                // The 16dp icon is centred in the 28dp box, which leaves 6dp on each side.
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "Clear",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
            }
        }
    }
}
