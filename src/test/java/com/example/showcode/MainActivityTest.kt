/*
 * Drives the whole map screen under Robolectric through MainActivity. It checks what lands on the
 * map, read via ShadowMapView.map, and what the QR code holds. GPS tests type coordinates and
 * press the keyboard's search action. Address tests switch mode, type text and tap one of the
 * suggestions the autocomplete answers with. QR codes are checked by decoding the bitmap saved in
 * NfcDataHolder with ZXing, so the tests check the encoded text, not the pixels.
 */
package com.example.showcode

import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.ShadowMapView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every assertion reads the map as it is at that moment.
     */
    private val map get() = ShadowMapView.map

    /**
     * Types the text and fires the search action. It then advances the test clock by 100 ms and
     * waits for idle, so clock-driven work the search started has run before the assertions.
     */
    private fun search(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.mainClock.advanceTimeBy(100)
        rule.waitForIdle()
    }

    /**
     * Reads the bitmap as ARGB pixels row by row and decodes it with ZXing. The decoder throws
     * when it finds no QR code, which fails the test.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    @Test
    fun gpsSearchMovesCameraAndMarkerAndMakesTheQrCode() {
        search("48.8584, 2.2945")
        // Target and zoom 15 come from the GPS search's camera move, and exactly one marker is
        // present.
        assertEquals(LatLng(48.8584, 2.2945), map.position.target)
        assertEquals(15f, map.position.zoom)
        assertEquals(listOf(LatLng(48.8584, 2.2945)), map.markers.map { it.position })
        rule.onNodeWithContentDescription("QR code").assertExists()
    }

    @Test
    fun gpsSearchOfOtherTextShowsTheError() {
        search("the tower")
        // Text that does not split into two numbers leaves the map without a marker and produces
        // no QR code.
        rule.onNodeWithText("Enter coordinates as: latitude, longitude").assertExists()
        assertTrue(map.markers.isEmpty())
        rule.onNodeWithContentDescription("QR code").assertDoesNotExist()
    }

    @Test
    fun modeMapTypeAndFullscreenButtonsSwitch() {
        rule.onNodeWithContentDescription("Toggle Search Mode").performClick()
        rule.onNodeWithText("Address search").assertExists()
        rule.onNodeWithText("Search address").assertExists()
        // 2100 ms on the test clock is long enough for the mode banner to be cleared again.
        rule.mainClock.advanceTimeBy(2100)
        rule.onNodeWithText("Address search").assertDoesNotExist()

        rule.onNodeWithContentDescription("Toggle Map Type").performClick()
        rule.waitForIdle()
        // The map type toggle reaches the map as the satellite type.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)

        rule.onNodeWithContentDescription("Enter Fullscreen").performClick()
        rule.onNodeWithContentDescription("Exit Fullscreen").assertExists()
        // Fullscreen removes the text field from the tree, and the button's description flips to
        // Exit.
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    fun zoomInAndOutChangeTheZoomByOne() {
        // Zoom starts at 15 from the GPS search. One Zoom In gives 16, and two Zoom Outs then give
        // 14.
        search("10, 20")
        rule.onNodeWithContentDescription("Zoom In").performClick()
        rule.waitForIdle()
        assertEquals(16f, map.position.zoom)
        rule.onNodeWithContentDescription("Zoom Out").performClick()
        rule.onNodeWithContentDescription("Zoom Out").performClick()
        rule.waitForIdle()
        assertEquals(14f, map.position.zoom)
    }

    private fun pick(typed: String, suggestion: String) {
        rule.onNode(hasSetTextAction()).performTextInput(typed)
        rule.onNodeWithText(suggestion).performClick()
        rule.waitForIdle()
    }

    @Test
    fun addressSearchSuggestsAndPickingMovesCameraAndMarkerAndMakesTheQrCode() {
        rule.onNodeWithContentDescription("Toggle Search Mode").performClick()
        // "Rom" brings only the matching suggestion. Clearing the field then empties the list
        // without a new lookup.
        rule.onNode(hasSetTextAction()).performTextInput("Rom")
        rule.onNodeWithText("Colosseum, Piazza del Colosseo, 1, 00184 Roma RM, Italy").assertExists()
        rule.onNodeWithText("Eiffel Tower", substring = true).assertDoesNotExist()
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("Colosseum", substring = true).assertDoesNotExist()
        pick("eiffel", "Eiffel Tower, Av. Gustave Eiffel, 75007 Paris, France")
        assertEquals(LatLng(48.8584, 2.2945), map.position.target)
        // Picking a place zooms to 18, not the GPS search's 15.
        assertEquals(18f, map.position.zoom)
        assertEquals(listOf(LatLng(48.8584, 2.2945)), map.markers.map { it.position })
        rule.onNodeWithText("Write to NFC tag").performClick()
        // The QR code holds the place's formatted address, without the name that starts the
        // suggestion text.
        assertEquals("Av. Gustave Eiffel, 75007 Paris, France", decode(NfcDataHolder.latestQrBitmap!!))
    }

    @Test
    fun placeWithoutLocationShowsNotFound() {
        rule.onNodeWithContentDescription("Toggle Search Mode").performClick()
        pick("harbour", "Old Harbour Market, Harbour Street, Portmore")
        // A place without a location shows the not-found message and leaves no marker.
        rule.onNodeWithText("Could not find location details").assertExists()
        assertTrue(map.markers.isEmpty())
    }

    @Test
    fun clearResetsTheSearch() {
        rule.onNodeWithContentDescription("Toggle Search Mode").performClick()
        pick("eiffel", "Eiffel Tower, Av. Gustave Eiffel, 75007 Paris, France")
        rule.onNode(hasSetTextAction()).performTextClearance()
        // After a pick, typing again brings back suggestions, which Clear must also remove.
        rule.onNode(hasSetTextAction()).performTextInput("Paris")
        rule.onNodeWithText("Eiffel Tower, Av. Gustave Eiffel, 75007 Paris, France").assertExists()
        rule.onNodeWithContentDescription("Clear").performClick()
        rule.waitForIdle()
        // Clear empties the field and suggestions and removes the marker and the QR code. The
        // Clear button itself disappears with the empty query.
        rule.onNodeWithText("Paris", substring = true).assertDoesNotExist()
        assertTrue(map.markers.isEmpty())
        rule.onNodeWithContentDescription("QR code").assertDoesNotExist()
        rule.onNodeWithContentDescription("Clear").assertDoesNotExist()
    }

    @Test
    fun tagButtonOpensTheWriterWithTheQrCode() {
        search("48.8584, 2.2945")
        rule.onNodeWithText("Write to NFC tag").performClick()
        // Robolectric records started activities instead of launching them, so the test checks the
        // recorded intent's component.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(NfcWriterActivity::class.java.name, started.component?.className)
        // The QR text has no space after the comma, unlike the typed query.
        assertEquals("48.8584,2.2945", decode(NfcDataHolder.latestQrBitmap!!))
    }
}
