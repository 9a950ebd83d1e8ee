package http2

/** OkHttp's HTTP/2 header (name/value pair), under this package's name. */
typealias Header = okhttp3.internal.http2.Header
