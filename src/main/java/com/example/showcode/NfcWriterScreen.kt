/*
 * Draws the state that NfcWriterActivity exposes: a status title, a progress bar, a spinner while
 * a write runs, and the log lines. The screen only reads the activity's status, progress and
 * isWriting values and collects its log flow. Each change the activity makes therefore recomposes
 * the matching part, and nothing here writes back.
 */
package com.example.showcode

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// The writer's screen: status, progress of the write, and the log lines coloured by their type.
@Composable
fun NfcWriterScreen(activity: NfcWriterActivity) {
    // collectAsState turns the activity's log flow into state, so each new list it emits replaces
    // the lines shown.
    val logMessages by activity.logMessages.collectAsState()
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(activity.status.value, style = MaterialTheme.typography.titleLarge)
            LinearProgressIndicator(
                progress = { activity.progress.value },
                modifier = Modifier.fillMaxWidth()
            )
            // Shown while a write is running.
            if (activity.isWriting.value) CircularProgressIndicator()
            LazyColumn {
                // One Text per line, in list order: errors in red, successes in green, info in
                // light grey.
                items(logMessages) { line ->
                    Text(
                        text = line.message,
                        color = when (line.type) {
                            LogType.INFO -> Color.LightGray
                            LogType.ERROR -> Color(0xFFFF6E6E)
                            LogType.SUCCESS -> Color(0xFF6EE07A)
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
