package com.jaldetra.zsm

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
    FATAL(4)
}
