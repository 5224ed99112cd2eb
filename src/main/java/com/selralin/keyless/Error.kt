package com.selralin.keyless

/**
 * Base of every error that the SDK reports or throws.
 */
open class Error : Exception()
