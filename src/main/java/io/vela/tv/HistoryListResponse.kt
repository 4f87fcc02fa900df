/*
 * Serializable wrapper for HistoryItem records; an absent items key decodes to an empty list.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class HistoryListResponse(val items: List<HistoryItem> = emptyList())
