package com.example.showcode

import android.graphics.Bitmap

// Hands the QR code made on the map screen to NfcWriterActivity.
object NfcDataHolder {
    var latestQrBitmap: Bitmap? = null
}
