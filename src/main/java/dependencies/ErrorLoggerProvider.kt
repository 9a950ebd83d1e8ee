/*
 * Holds one ErrorLogger and returns that same instance from provide().
 */
package dependencies

import logging.ErrorLogger

class ErrorLoggerProvider(
    private val provider: ErrorLogger
) {
    fun provide() = provider
}
