package io.vela.tv

import io.ktor.http.HttpStatusCode

/** True for 2xx status codes. */
fun HttpStatusCode.isSuccess(): Boolean = value in 200..299
