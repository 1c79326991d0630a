/*
 * Runs NfcWriterActivity under Robolectric against an EpaperTag. It checks the status, progress
 * and log, and what the tag ends up showing. The QR code goes in through NfcDataHolder before the
 * activity is built, and tag detections arrive as ACTION_TAG_DISCOVERED intents.
 */
package com.example.showcode

import android.content.Intent
import android.graphics.Color
import android.nfc.NfcAdapter
import android.os.Looper
import android.os.Vibrator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.EpaperTag
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NfcWriterActivityTest {
    private val qr = generateQrCode("48.8584,2.2945")

    private fun writeTo(tag: EpaperTag, detections: Int = 1): NfcWriterActivity {
        // Set before setup, because the activity reads the holder when it is created.
        NfcDataHolder.latestQrBitmap = qr
        val controller = Robolectric.buildActivity(NfcWriterActivity::class.java).setup()
        repeat(detections) {
            controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag.tag()))
        }
        val activity = controller.get()
        // Polls until the status is final and no write is running. Each turn runs 100 ms of
        // main-looper work and sleeps 5 ms of real time. After 60 s of real time the check fails
        // and reports the last status.
        val deadline = System.currentTimeMillis() + 60_000
        while ((activity.status.value != "Write complete!" && activity.status.value != "Write failed") ||
            activity.isWriting.value
        ) {
            check(System.currentTimeMillis() < deadline) { "write did not end: ${activity.status.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return activity
    }

    @Test
    fun writesTheQrCodeToTheTag() {
        val tag = EpaperTag(byteArrayOf(0x04, 0x11, 0x22, 0x33))
        // the tag is detected again while the write runs: only one write goes to it
        val activity = writeTo(tag, detections = 2)
        assertEquals(1, activity.logMessages.value.count { it.message.startsWith("Tag detected") })
        assertEquals("Write complete!", activity.status.value)
        assertEquals(1f, activity.progress.value)
        assertTrue(activity.logMessages.value.any { it.type == LogType.SUCCESS })
        // A successful write vibrates for 150 ms.
        assertEquals(150L, shadowOf(activity.getSystemService(Vibrator::class.java)).milliseconds)
        // the tag shows the QR code: one bit a pixel, white set, and no red
        for (y in 0 until 200) for (x in 0 until 200) {
            // Rows are 25 bytes (200 pixels / 8), with the leftmost pixel in the top bit. For
            // example, pixel x=10 of row 2 is byte 2*25+1=51, bit 7-2=5.
            val bit = tag.shown[0][y * 25 + x / 8].toInt() shr (7 - x % 8) and 1
            assertEquals("pixel $x,$y", if (qr.getPixel(x, y) == Color.WHITE) 1 else 0, bit)
        }
        // 5000 bytes is 200x200 pixels at one bit each, and all of them are zero.
        assertTrue(tag.shown[1].size == 5000 && tag.shown[1].all { it == 0.toByte() })
    }

    @Test
    fun tagLostDuringTheWriteFails() {
        // After 30 answered frames the tag reports tag lost, partway through the write.
        val tag = EpaperTag(byteArrayOf(0x04, 0x11, 0x22, 0x33)).apply { framesLeft = 30 }
        val activity = writeTo(tag)
        assertEquals("Write failed", activity.status.value)
        // On failure, progress falls back to 0 and an ERROR line starting with [ABORT] is logged.
        assertEquals(0f, activity.progress.value)
        assertTrue(activity.logMessages.value.any { it.type == LogType.ERROR && it.message.startsWith("[ABORT]") })
    }

    @Test
    fun withoutQrCodeShowsToastAndFinishes() {
        // Without a QR code, the activity shows a toast and finishes during setup.
        NfcDataHolder.latestQrBitmap = null
        val activity = Robolectric.buildActivity(NfcWriterActivity::class.java).setup().get()
        assertEquals("No QR code available", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
