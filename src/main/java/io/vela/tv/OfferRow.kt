package io.vela.tv

/** Один ряд списка: предложение + совпадения по аудио/сабам. */
internal data class OfferRow(
    val country: String,
    val service: String,
    val serviceShort: String,
    val url: String,
    val family: String,
    val noVpn: Boolean,
    val covered: Set<String>,
    val audioHits: List<String>,
    val subHits: List<String>,
)
