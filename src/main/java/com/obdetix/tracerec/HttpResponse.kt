package com.obdetix.tracerec

/** HTML body of an HTTP response together with its cookies. */
data class HttpResponse(val html: String, val cookies: Map<String, String>)
