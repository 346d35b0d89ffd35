package com.jaldetra.zsm

import android.util.Log
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

object SecuriLogger {
    private var _logger: ((LogLevel, String) -> Unit)? = null
    fun overrideLogger(logger: ((LogLevel, String) -> Unit)) {
        this._logger = logger
    }

    /**
     * Arguments are joined with single spaces. level follows the vararg, so it must be passed by
     * name, as in log("a", 1, level = LogLevel.WARN).
     */
    fun log(vararg args: Any, level: LogLevel = LogLevel.DEBUG) {
        val rawMessage = args.joinToString(" ")

        val now = ZonedDateTime.now()
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        val iso8601String = now.format(formatter)

        val message = "ZSM [$iso8601String] level [$level]: $rawMessage"

        // The logger is read into a local once, so the null check and the call use the same logger
        // even if it is overridden meanwhile.
        val overriddenLogger = _logger
        if (overriddenLogger != null) {
            overriddenLogger(level, message)
        } else {
            when (level) {
                LogLevel.TRACE -> Log.d("ZSM", message)
                LogLevel.DEBUG -> Log.d("ZSM", message)
                LogLevel.INFO -> Log.i("ZSM", message)
                LogLevel.WARN -> Log.w("ZSM", message)
                LogLevel.ERROR -> Log.e("ZSM", message)
                LogLevel.FATAL -> Log.wtf("ZSM", message)
            }
        }
    }
}
