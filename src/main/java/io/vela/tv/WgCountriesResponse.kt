/*
 * Decodes a country list reply; a missing countries key decodes as an empty list.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class WgCountriesResponse(val countries: List<WgCountry> = emptyList())
