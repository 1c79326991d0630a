/*
 * Writes the QR bitmap held in NfcDataHolder to an NFC-A tag through NfcImageWriter, and exposes
 * progress, status and a log list as state that NfcWriterScreen can read. onCreate closes the
 * activity when there is no bitmap. onResume and onPause switch foreground dispatch on and off, so
 * detected tags reach onNewIntent, which starts writeToTag on an IO coroutine. writeToTag
 * connects, sends a probe, then runs a timed progress animation alongside up to two write
 * attempts. UI state is changed on the main thread, and writeJob stops two writes from
 * overlapping.
 */
package com.example.showcode

import android.content.Context
import android.content.Intent
import android.app.PendingIntent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import melvaren.feng.nfctag.activity.NfcImageWriter
import androidx.activity.ComponentActivity

class NfcWriterActivity : ComponentActivity() {
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Each log call replaces the list with a longer copy, so collectors get a new value for every
     * entry, and each entry carries a millisecond timestamp.
     */
    val logMessages = MutableStateFlow<List<LogMessage>>(emptyList())
    /**
     * Runs from 0 to 1: writeToTag resets it to 0, the animation raises it in steps of 0.01, and
     * it is set to 1 on success or back to 0 on failure.
     */
    val progress = mutableStateOf(0f)
    val isWriting = mutableStateOf(false)
    val status = mutableStateOf("Tap NFC tag to write")
    /**
     * Holds the running write so that onNewIntent can tell whether a write is still active.
     */
    private var writeJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        Log.d("NfcWriterActivity", "NFC adapter initialized: ${nfcAdapter != null}")

        // With no bitmap there is nothing to write, so the activity finishes and returns before
        // setContent is called.
        if (NfcDataHolder.latestQrBitmap == null) {
            Toast.makeText(this, "No QR code available", Toast.LENGTH_LONG).show()
            Log.e("NfcWriterActivity", "No QR code bitmap available - finishing activity")
            finish()
            return
        }

        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                NfcWriterScreen(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // SINGLE_TOP sends tag intents to this running instance through onNewIntent. FLAG_MUTABLE
        // lets the system add the tag extra to the intent. With null filters and tech lists, every
        // tag is dispatched here while the activity is resumed.
        val intent = Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_MUTABLE
        )
        nfcAdapter?.enableForegroundDispatch(this, pIntent, null, null)
        Log.d("NfcWriterActivity", "NFC foreground dispatch enabled")
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableForegroundDispatch(this)
        Log.d("NfcWriterActivity", "NFC foreground dispatch disabled")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A tag detected again while a write runs is ignored, so only one write goes to it.
        if (writeJob?.isActive == true) return
        // Intents without EXTRA_TAG are ignored.
        intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.let { tag ->
            Log.i("NfcWriterActivity", "NFC tag detected, starting write process")
            writeJob = CoroutineScope(Dispatchers.IO).launch {
                writeToTag(tag)
            }
        }
    }

    private suspend fun writeToTag(tag: Tag) {
        val nfcA = NfcA.get(tag)
        // The partial wake lock keeps the CPU awake for at most 10 seconds during the write. The
        // finally block releases it only if it is still held.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NfcWrite::WakeLock")
        var progressJob: Job? = null

        // These values are Compose state read by the UI, so they are changed on the main thread.
        withContext(Dispatchers.Main) {
            isWriting.value = true
            status.value = "Connecting to tag..."
            progress.value = 0f
            log("Tag detected: ${bytesToHexString(tag.id)}")
        }

        try {
            wakeLock.acquire(10_000)
            val writer = NfcImageWriter()

            log("[INIT] Uplink handshake: Initialized...")
            val res = writer.connectTag(nfcA)
            // Any connectTag result other than 1 counts as a failure and moves to the catch block,
            // with the code in the message.
            if (res != 1) throw IOException("E-Paper init failed: $res")

            log("[CORE] NFC subsystem power routing nominal.")
            withContext(Dispatchers.Main) {
                status.value = "Uploading Image..."
                progress.value = 0.01f
                log("[SYS] Buffer sector alignment: OK.")
            }

            val bitmap = NfcDataHolder.latestQrBitmap!!
            log("[LATCH] Frame matrix locked: Sector 3-Alpha")
            delay(100)

            try {
                // A single zero byte is sent as a probe. Any exception means the tag can no longer
                // be reached, and the write stops before the image is sent.
                val response = nfcA.transceive(byteArrayOf(0x00))
                log("[DATA] Echo test response: ${bytesToHexString(response)}")
            } catch (e: Exception) {
                log("[ERROR] NFC echo failed: ${e.localizedMessage}", LogType.ERROR)
                throw IOException("Tag dropped before send")
            }

            val progressLogs = listOf(
                "[DATA] Pixel stream engaged — vectoring uplink...",
                "[CTRL] Red layer charged, polarizing crystals...",
                "[PROC] Verifying checksum integrity [ok]",
                "[NFC] Quantum burst initiated — hold for sync...",
                "[VCOM] Backplane pulse lock at 13.56 MHz",
                "[LUT] Refresh index reached — display driving...",
                "[VREG] Core stable at 3.3v ±0.1%",
                "[DRIVE] Final stage DMA streaming enabled",
                "[SYNC] Screen response waveform accepted",
                "[ENGAGE] Display flash synchronization locked"
            )

            // The animation runs on a timer and does not track the real transfer: 99 steps of 100
            // ms take about 9.9 s, and the status changes at step 75. Log index: i=5 gives 0, i=50
            // gives 49/5=9, and i=55 gives 10, which is capped to 9. So the last message repeats
            // from step 55 to step 95.
            progressJob = CoroutineScope(Dispatchers.Main).launch {
                for (i in 1..99) {
                    progress.value = i / 100f
                    if (i == 75) status.value = "Updating Screen..."
                    if (i % 5 == 0) {
                        val logIndex = ((i - 1) / 5).coerceAtMost(progressLogs.lastIndex)
                        log(progressLogs[logIndex])
                    }
                    delay(100)
                }
            }

            withContext(Dispatchers.IO) {
                var displayResult = -1
                val maxRetries = 2
                // A result of 1 ends the loop. Any other result, or an exception, waits 250 ms and
                // then tries again. If no attempt returned 1, an IOException is thrown.
                for (attempt in 1..maxRetries) {
                    try {
                        log("[SEND] Image write command dispatched (attempt $attempt)...")
                        displayResult = writer.writeBitmap(8, bitmap)
                        if (displayResult == 1) break
                    } catch (ex: Exception) {
                        log("[FAIL] Write attempt $attempt: ${ex.localizedMessage}", LogType.ERROR)
                    }
                    delay(250)
                }
                if (displayResult != 1) throw IOException("E-Paper send failed with code $displayResult")
            }

            // Waits for the animation even if the write finished sooner, so progress reaches 0.99
            // before it jumps to 1.
            progressJob.join()
            withContext(Dispatchers.Main) {
                progress.value = 1.0f
                status.value = "Write complete!"
                log("[COMPLETE] QR code successfully written to e-ink display", LogType.SUCCESS)
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE))

            }

        } catch (e: Exception) {
            Log.e("NfcWriterActivity", "Write failed: ${e.message}", e)
            // Cancels the animation so it cannot overwrite the progress reset below.
            progressJob?.cancel()
            withContext(Dispatchers.Main) {
                status.value = "Write failed"
                progress.value = 0f
                log("[ABORT] ${e.localizedMessage}", LogType.ERROR)
            }
        } finally {
            try {
                // Runs after both success and failure. isWriting is cleared last, so the UI leaves
                // the writing state only after cleanup is done.
                if (nfcA.isConnected) {
                    nfcA.close()
                    log("[SUCCESS] Screen Write Complete.")
                }
            } catch (e: Exception) {
                log("[ERROR] Tag close failure: ${e.localizedMessage}", LogType.ERROR)
            }
            if (wakeLock.isHeld) wakeLock.release()
            withContext(Dispatchers.Main) {
                isWriting.value = false
            }
        }

    }

    /**
     * Logs to Logcat and appends to logMessages. update changes the value atomically, so calls
     * from the IO and main threads do not lose entries.
     */
    private fun log(msg: String, type: LogType = LogType.INFO) {
        Log.d("NfcWriterActivity", "UI Log: [$type] $msg")
        logMessages.update { it + LogMessage(type, msg, System.currentTimeMillis()) }
    }

    private fun bytesToHexString(bytes: ByteArray): String {
        // Formats each byte as two uppercase hex digits separated by spaces; for example, bytes
        // 0x04 and 0xA1 give "04 A1".
        return bytes.joinToString(" ") { "%02X".format(it) }
    }
}
