/*
 * Lets a person find a point in one of two ways: by typing "latitude, longitude", or by picking an
 * address from the Places autocomplete. It then centres the map on that point, places a marker and
 * turns the point's text into a QR code. All state lives in remembered Compose values inside
 * MapScreen: the local search functions write them and the layout below reads them, so each change
 * recomposes the matching overlay. Network lookups and camera moves run as coroutines in the
 * composition's scope. The QR bitmap reaches NfcWriterActivity through NfcDataHolder, which has to
 * be filled before that activity starts.
 */
package com.example.showcode

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// The map screen: search a place by coordinates or address, see it on the map, get its QR code and
// hand that to NfcWriterActivity.
@Composable
fun MapScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Raw text of the search field. In address mode it is also the key that decides whether an
    // incoming suggestion list is still current.
    var query by remember { mutableStateOf("") }
    // Only selectPlace sets this, and it is shown above the QR code. A GPS search leaves it
    // untouched.
    var selectedAddress by remember { mutableStateOf<String?>(null) }
    // Kept as a State holder rather than a delegated var, so the marker composable and the helper
    // callbacks read and write the same object.
    val markerPosition = remember { mutableStateOf<LatLng?>(null) }
    var suggestions by remember { mutableStateOf(emptyList<AutocompletePrediction>()) }
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // These flags are State holders because they are passed whole to icon helpers and to
    // coroutines that read or reset them later.
    val isAddressMode = remember { mutableStateOf(false) }
    val mapType = remember { mutableStateOf(MapType.NORMAL) }
    val fullscreenMode = remember { mutableStateOf(false) }
    // Text of the short mode banner, or null while no banner is shown.
    val showModePopup = remember { mutableStateOf<String?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared by GoogleMap and the camera helpers (GPS move, place animation, zoom buttons), so
    // every camera change goes through this one state.
    val cameraPositionState = rememberCameraPositionState()
    // Built once per composition. It reads the Maps API key from the manifest meta-data,
    // initializes Places with it and creates the client used for autocomplete and place lookups.
    // The key must be present, or the !! throws when the screen is first composed.
    val placesClient = remember {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        Places.initializeWithNewPlacesApiEnabled(context, appInfo.metaData.getString("com.google.android.geo.API_KEY")!!)
        Places.createClient(context)
    }

    // GPS mode: the query is "latitude, longitude".
    fun searchCoordinates() {
        // Worked example: "48.8584, 2.2945" splits into two trimmed parts that both parse. "the
        // tower" gives a single null part, and "1,2,3" gives three parts, so both of those reach
        // the error below.
        val numbers = query.split(",").map { it.trim().toDoubleOrNull() }
        val latitude = numbers.getOrNull(0)
        val longitude = numbers.getOrNull(1)
        if (numbers.size != 2 || latitude == null || longitude == null) {
            scope.launch { showErrorSnackbar(snackbarHostState, "Enter coordinates as: latitude, longitude") }
            return
        }
        // The marker update and camera move are launched without waiting, so the QR code is set
        // within this same call while the map catches up.
        val position = LatLng(latitude, longitude)
        scope.launch { delayedMarkerUpdate(markerPosition, position) }
        // GPS results always land at zoom 15.
        loggingCameraMoveLauncher(scope, cameraPositionState, position, 15f)
        // Doubles print with a decimal point and the template adds no space, so the input "10, 20"
        // becomes the QR text "10.0,20.0".
        qrBitmap = generateQrCode("$latitude,$longitude")
    }

    // Address mode: suggestions for the text as the person types.
    fun findSuggestions(text: String) = scope.launch {
        try {
            val request = FindAutocompletePredictionsRequest.newInstance(text)
            val found = placesClient.findAutocompletePredictions(request).await().autocompletePredictions
            // A late answer for older text (or after Clear) must not replace the current suggestions.
            if (text == query) suggestions = found
        } catch (e: Exception) {
            // A failed lookup keeps the previous suggestions and only shows the message.
            showErrorSnackbar(snackbarHostState, e.message ?: "Could not load suggestions")
        }
    }

    // Address mode: the picked suggestion's place goes on the map and into the QR code.
    fun selectPlace(prediction: AutocompletePrediction) = scope.launch {
        try {
            // Only location and formatted address are requested, the two fields used below.
            val fields = listOf(Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS)
            val place = placesClient.fetchPlace(FetchPlaceRequest.newInstance(prediction.placeId, fields)).await().place
            val location = place.location
            // Without a location nothing on screen changes: the query, suggestions, marker and QR
            // code stay as they were.
            if (location == null) {
                showLocationNotFoundSnackbar(snackbarHostState)
                return@launch
            }
            // The formatted address is preferred, so the QR text can differ from the suggestion
            // text that was tapped. The suggestion's full text is the fallback.
            val address = place.formattedAddress ?: prediction.getFullText(null).toString()
            query = address
            selectedAddress = address
            // Emptying the list closes it. Assigning query here starts no new lookup, because only
            // onValueChange does that.
            suggestions = emptyList()
            qrBitmap = generateQrCode(address)
            // The marker is moved through the callback given to animateToLatLng, not directly
            // here.
            animateToLatLng(cameraPositionState, location) { markerPosition.value = it }
        } catch (e: Exception) {
            showErrorSnackbar(snackbarHostState, e.message ?: "Could not load the place")
        }
    }

    // Drawn bottom to top: the map fills the box, then come the search column at the top, the map
    // controls at the right edge and the QR panel at the bottom.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                properties = MapProperties(mapType = mapType.value)
            ) {
                // The marker reads markerPosition itself, so it follows both GPS and address
                // results.
                SelectedLocationMarker(markerPosition)
            }

            Column(modifier = Modifier.align(Alignment.TopCenter).padding(8.dp)) {
                // Fullscreen hides only the search field and the suggestion list. The mode banner,
                // side controls and QR panel stay visible.
                if (!fullscreenMode.value) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextField(
                            value = query,
                            onValueChange = {
                                query = it
                                if (isAddressMode.value) {
                                    // Blank text clears the list instead of querying. In GPS mode
                                    // typing starts nothing until the keyboard's search action.
                                    if (it.isBlank()) suggestions = emptyList() else findSuggestions(it)
                                }
                            },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text(if (isAddressMode.value) "Search address" else "latitude, longitude") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { if (!isAddressMode.value) searchCoordinates() }),
                            trailingIcon = {
                                mapSearchRowContent(
                                    query,
                                    { query = it },
                                    { selectedAddress = it },
                                    { markerPosition.value = it },
                                    { suggestions = it },
                                    { qrBitmap = it }
                                )
                            }
                        )
                        // Switching mode keeps the typed text. The banner names the new mode, and
                        // a coroutine clears it after a delay.
                        IconButton(onClick = {
                            isAddressMode.value = !isAddressMode.value
                            showModePopup.value = if (isAddressMode.value) "Address search" else "GPS search"
                            scope.launch { clearShowModePopupAfterDelay(showModePopup) }
                        }) {
                            AddressModeIcon(isAddressMode)
                        }
                    }
                    // Suggestions show only in address mode. Tapping a row runs selectPlace for
                    // that prediction.
                    if (isAddressMode.value && suggestions.isNotEmpty()) {
                        Column(modifier = Modifier.fillMaxWidth().background(Color.DarkGray)) {
                            suggestions.forEach { prediction ->
                                Text(
                                    prediction.getFullText(null).toString(),
                                    color = Color.White,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { selectPlace(prediction) }
                                        .padding(12.dp)
                                )
                            }
                        }
                    }
                }
                // Placed outside the fullscreen check, so the banner still appears in fullscreen.
                showModePopup.value?.let {
                    Text(
                        it,
                        color = Color.White,
                        modifier = Modifier
                            .padding(top = 8.dp)
                            .background(Color.DarkGray, RoundedCornerShape(8.dp))
                            .padding(8.dp)
                    )
                }
            }

            Column(modifier = Modifier.align(Alignment.CenterEnd).padding(8.dp)) {
                // Only NORMAL and SATELLITE are ever set, so this alternates between the two.
                IconButton(onClick = {
                    mapType.value = if (mapType.value == MapType.NORMAL) MapType.SATELLITE else MapType.NORMAL
                }) { MapTypeIcon(mapType) }
                IconButton(onClick = { fullscreenMode.value = !fullscreenMode.value }) { FullscreenIcon(fullscreenMode) }
                // Zoom changes run as coroutines in the screen's scope, acting on the shared
                // camera state.
                IconButton(onClick = { scope.launch { mapZoomIn(cameraPositionState) } }) {
                    Icon(Icons.Filled.Add, contentDescription = "Zoom In", tint = Color.White)
                }
                IconButton(onClick = { scope.launch { mapZoomOut(cameraPositionState) } }) {
                    Icon(Icons.Filled.Remove, contentDescription = "Zoom Out", tint = Color.White)
                }
            }

            // The panel appears as soon as either search has produced a QR bitmap, and it goes
            // away when that bitmap is cleared.
            qrBitmap?.let { bitmap ->
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    selectedAddress?.let { Text(it, color = Color.White) }
                    Image(bitmap.asImageBitmap(), contentDescription = "QR code", modifier = Modifier.size(200.dp))
                    // The bitmap goes into NfcDataHolder before the activity is started, so the
                    // writer finds it when it is created. The holder keeps it until the next
                    // button press replaces it.
                    Button(onClick = {
                        NfcDataHolder.latestQrBitmap = bitmap
                        context.startActivity(Intent(context, NfcWriterActivity::class.java))
                    }) { Text("Write to NFC tag") }
                }
            }
        }
    }
}
