package http2

/** OkHttp's HTTP/2 error codes, under this package's name. */
typealias ErrorCode = okhttp3.internal.http2.ErrorCode
