package io.vela.tv

import kotlinx.serialization.Serializable

/** Request body carrying the chosen egress country. */
@Serializable data class SetWgCountryRequest(val country: String)
