package com.example.showcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

// QR code of a place as text, 200x200: the size that NfcImageWriter's frame type 8 takes.
fun generateQrCode(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
    val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)
}
