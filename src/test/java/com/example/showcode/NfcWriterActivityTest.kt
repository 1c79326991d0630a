package com.example.showcode

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NfcWriterActivityTest {
    @Test
    fun withoutQrCodeShowsToastAndFinishes() {
        NfcDataHolder.latestQrBitmap = null
        val activity = Robolectric.buildActivity(NfcWriterActivity::class.java).setup().get()
        assertEquals("No QR code available", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
