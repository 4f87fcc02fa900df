/*
 * Adds one OfferCard per visible row to a TV lazy list. A card is marked best when its country and
 * service equal firstOffer's. Only the row that is the very same object (===) as visible's first
 * element gets firstCardFocus.
 */
package io.vela.tv

import androidx.compose.ui.focus.FocusRequester
import androidx.tv.foundation.lazy.list.TvLazyListScope
import androidx.tv.foundation.lazy.list.items

// Карточки предложений; фокус-реквестер получает только первая видимая карточка.
internal fun TvLazyListScope.offerItems(
    visible: List<OfferRow>,
    firstOffer: OfferRow?,
    firstCardFocus: FocusRequester,
    onWatch: (country: String, url: String, service: String) -> Unit,
) {
    items(visible) { row ->
        val isBest = firstOffer != null &&
            row.country == firstOffer.country &&
            row.service == firstOffer.service
        OfferCard(
            row.service,
            row.country,
            row.noVpn,
            row.audioHits,
            row.subHits,
            isBest,
            if (visible.firstOrNull() === row) firstCardFocus else null,
        ) {
            // A blank url makes the click do nothing, so onWatch is never called with an empty
            // link.
            if (row.url.isNotBlank()) {
                onWatch(row.country, row.url, row.service)
            }
        }
    }
}
