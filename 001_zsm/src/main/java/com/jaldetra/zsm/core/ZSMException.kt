package com.jaldetra.zsm.core

/**
 * Thrown when a client cannot be set up; wraps the exception that stopped it.
 */
class ZSMException(cause: Exception) : Exception(cause.message, cause)
