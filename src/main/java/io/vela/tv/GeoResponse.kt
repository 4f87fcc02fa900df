package io.vela.tv

import kotlinx.serialization.Serializable

/** The viewer's country as the server sees it. */
@Serializable
data class GeoResponse(val country: String = "")
