package com.example.showcode

// Kind of a line in the NFC writer's log; the screen colours each line by it.
enum class LogType { INFO, ERROR, SUCCESS }

// One line of the NFC writer's log, as NfcWriterActivity.log builds it.
data class LogMessage(val type: LogType, val message: String, val timestamp: Long)
