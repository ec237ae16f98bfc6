/*
 * Maps a card type number to the view that shows it. The list adapter calls createCardView once
 * for each new view type, and getInstance hands out the single shared factory.
 */
package com.galvivo

import android.content.Context
import com.galvivo.adapter.core.AbsCardItemView
import com.galvivo.adapter.core.CardItemData
import com.galvivo.adapter.core.ICardItemFactory
import com.galvivo.card.DownloadSourceCard
import com.galvivo.card.DownloadTaskCard
import com.galvivo.card.DramaCard
import com.galvivo.card.EpisodeCheckCard

/**
 * The app's cards: 43 and 800 a drama of the find lists, 53 and 54 a download task (with and
 * without its drama), 55 an episode to pick for download, 56 a download source.
 */
class CardFactoryImpl private constructor() : ICardItemFactory<CardItemData, AbsCardItemView> {
    /**
     * Any type outside 53 to 56 falls through to a DramaCard, not just 43 and 800, and the
     * DramaCard gets the type to size its cover.
     */
    override fun createCardView(context: Context, type: Int): AbsCardItemView = when (type) {
        53, 54 -> DownloadTaskCard(context)
        55 -> EpisodeCheckCard(context)
        56 -> DownloadSourceCard(context)
        else -> DramaCard(context, type)
    }

    companion object {
        private val instance = CardFactoryImpl()
        @JvmStatic fun getInstance() = instance
    }
}
