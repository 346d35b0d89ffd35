package com.jaldetra.zsm.core

/**
 * Severity levels for log output.
 */
enum class LogLevel(val value: Int) {
    /**
     * Values rise with severity, and TRACE sits below DEBUG at -1.
     */
    TRACE(-1),
    DEBUG(0),
    INFO(1),
    WARN(2),
    ERROR(3),
    FATAL(4);

    companion object {
        /**
         * Matches [name] case-insensitively against the level names; null or an unknown name
         * gives [default].
         */
        @JvmStatic
        fun fromStringOrDefault(name: String?, default: LogLevel): LogLevel =
            entries.find { it.name.equals(name?.trim(), ignoreCase = true) } ?: default
    }
}
