package com.lorlanix.platform

/** What [httpGetText] got: the HTTP status (0 when nothing was reached), the body and the ETag. */
data class HttpTextResult(val status: Int, val body: String?, val etag: String?)
