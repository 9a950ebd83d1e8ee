/*
 * Declares callbacks for HTTP/2 stream events, covering request headers, response headers with an
 * inFinished flag, data chunks and stream resets, each keyed by stream id. The header and data
 * callbacks return a Boolean, while onRstStream returns nothing. The companion supplies NOP, one
 * shared listener that returns true from every Boolean callback. NOP discards each data chunk by
 * skipping exactly byteCount bytes, so the source ends up positioned past that chunk.
 */
package http2

import java.io.IOException
import okio.BufferedSource

/** Event listener for HTTP/2 events. */
interface Http2Listener {
    fun onRequestHeaders(
        streamId: Int,
        requestHeaders: List<Header>
    ): Boolean

    fun onResponseHeaders(
        streamId: Int,
        responseHeaders: List<Header>,
        inFinished: Boolean
    ): Boolean

    /**
     * Declared to throw IOException because handling the chunk means reading from or skipping
     * within the BufferedSource, which can fail.
     */
    @Throws(IOException::class)
    fun onData(
        streamId: Int,
        source: BufferedSource,
        byteCount: Int,
        inFinished: Boolean
    ): Boolean

    fun onRstStream(streamId: Int, errorCode: ErrorCode)

    companion object {
        /** Single instance that accepts all headers and skips all incoming data. */
        @JvmField
        val NOP: Http2Listener = object :
            Http2Listener {
            override fun onRequestHeaders(
                streamId: Int,
                requestHeaders: List<Header>
            ): Boolean {
                return true
            }

            override fun onResponseHeaders(
                streamId: Int,
                responseHeaders: List<Header>,
                inFinished: Boolean
            ): Boolean {
                return true
            }

            @Throws(IOException::class)
            override fun onData(
                streamId: Int,
                source: BufferedSource,
                byteCount: Int,
                inFinished: Boolean
            ): Boolean {
                // Consumes exactly this chunk's bytes; okio's skip throws EOFException if the
                // source runs out first.
                source.skip(byteCount.toLong())
                return true
            }

            // A reset needs no handling here, so the body is empty.
            override fun onRstStream(
                streamId: Int,
                errorCode: ErrorCode
            ) {
            }
        }
    }
}
