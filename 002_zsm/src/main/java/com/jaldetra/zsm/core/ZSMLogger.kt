package com.jaldetra.zsm.core

import android.util.Log
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

object ZSMLogger {

    private var _logger: ((LogLevel, String) -> Unit)? = null

    /**
     * Messages below this level are dropped; the client sets it from the config's log level.
     */
    @Volatile
    private var minimumLevel: LogLevel = LogLevel.DEBUG

    fun overrideLogger(logger: ((LogLevel, String) -> Unit)) {
        this._logger = logger
    }

    /**
     * Installs an app-supplied logging function, called with the level and the formatted message.
     */
    fun setLogFunction(logger: (Any?, Any?) -> Unit) {
        overrideLogger { level, message -> logger(level, message) }
    }

    fun setLogLevel(level: LogLevel) {
        minimumLevel = level
    }

    /**
     * A fresh ID that ties together the log lines of one operation.
     */
    fun generateTraceId(): String = UUID.randomUUID().toString()

    /**
     * Logs [message] at [level]; the trace ID, when given, is part of the line.
     */
    fun log(message: String, level: LogLevel = LogLevel.DEBUG, traceId: String? = null) {
        if (level.value < minimumLevel.value) return
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val iso8601String = now.format(formatter)
        val trace = traceId?.let { " trace [$it]" } ?: ""
        val formattedMessage = "ZSM [$iso8601String] level [$level]$trace: $message"

        // The logger is read into a local once, so the null check and the call use the same logger
        // even if it is overridden meanwhile.
        val overriddenLogger = _logger
        if (overriddenLogger != null) {
            overriddenLogger(level, formattedMessage)
        } else {
            when (level) {
                LogLevel.TRACE -> Log.d("ZSM", formattedMessage)
                LogLevel.DEBUG -> Log.d("ZSM", formattedMessage)
                LogLevel.INFO -> Log.i("ZSM", formattedMessage)
                LogLevel.WARN -> Log.w("ZSM", formattedMessage)
                LogLevel.ERROR -> Log.e("ZSM", formattedMessage)
                LogLevel.FATAL -> Log.wtf("ZSM", formattedMessage)
            }
        }
    }
}
