// Stand-in for the renamed map SDK's runtime classes (the SDK is not served by any registry):
// initialisation, futures and channels that deliver on the main thread; nothing native.
package ru.alneria.sdk

import android.os.Handler
import android.os.Looper

class ApiKeys(val appId: String, val key: String)

class HttpOptions

enum class LogLevel { OFF }

class LogOptions(val systemLevel: LogLevel)

enum class PersonalDataCollectionConsent { DENIED }

class NativeException(message: String) : Exception(message)

/** The SDK's own context, handed out by DGis.initialize. */
class Context internal constructor()

object DGis {
    private var sdkContext: Context? = null

    fun initialize(
        appContext: android.content.Context,
        apiKeys: ApiKeys,
        httpOptions: HttpOptions,
        logOptions: LogOptions,
        dataCollectConsent: PersonalDataCollectionConsent
    ): Context = sdkContext ?: Context().also { sdkContext = it }

    fun context(): Context = checkNotNull(sdkContext) { "DGis is not initialized" }
}

class Duration private constructor(val milliseconds: Long) {
    companion object {
        fun ofMilliseconds(milliseconds: Long): Duration = Duration(milliseconds)
    }
}

/** A result that is already known; callbacks are posted to the main thread unless closed first. */
open class Future<T>(private val value: T) : AutoCloseable {
    private var closed = false

    fun onResult(callback: (T) -> Unit) = onComplete(callback) { }

    fun onComplete(resultCallback: (T) -> Unit, errorCallback: (Throwable) -> Unit) {
        Handler(Looper.getMainLooper()).post { if (!closed) resultCallback(value) }
    }

    override fun close() {
        closed = true
    }
}

class ReadyFuture<T>(value: T) : Future<T>(value)

/** Holds a value; connect delivers it at once and then every value set later. */
class StatefulChannel<T>(value: T) {
    private val callbacks = ArrayList<(T) -> Unit>()

    var value: T = value
        internal set(value) {
            field = value
            ArrayList(callbacks).forEach { it(value) }
        }

    fun connect(callback: (T) -> Unit): AutoCloseable {
        callbacks.add(callback)
        callback(value)
        return AutoCloseable { callbacks.remove(callback) }
    }
}
