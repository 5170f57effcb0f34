package fi.selbenix.editions.reader.model.view

import fi.selbenix.editions.reader.editions.EditionsAd
import fi.selbenix.editions.reader.editions.EditionsReaderModel
import fi.selbenix.editions.reader.editions.EditionsSpreadModel
import fi.selbenix.editions.reader.model.SlotAdInfo
import java.io.File

/** A spread of an issue, by its index in the issue without ads. */
class SpreadViewModel(val spread: EditionsSpreadModel, val indexInIssue: Int) {
    fun noAdsAfter(): Boolean = spread.noAdsAfter
}

/**
 * The issue's spreads as slot ads are placed between them; [modelWithSlotAds] is the reader model
 * with an ad spread at each slot that got a flight.
 */
class IssueViewModel(private val model: EditionsReaderModel, private val adContainerPath: File) {
    val adSlotName: String? get() = model.adSlotName
    val spreads: List<SpreadViewModel> = model.spreads.mapIndexed { index, spread -> SpreadViewModel(spread, index) }
    private val slotAdInfos = mutableListOf<SlotAdInfo>()

    fun spreadCount(): Int = spreads.size

    fun getSpread(index: Int): SpreadViewModel = spreads[index]

    fun addSlotInfos(infos: List<SlotAdInfo>) {
        slotAdInfos.addAll(infos)
    }

    fun modelWithSlotAds(): EditionsReaderModel {
        val spreads = model.spreads.toMutableList()
        slotAdInfos.sortedByDescending { it.position }.forEach { info ->
            spreads.add(info.position, EditionsSpreadModel.Ad(EditionsAd.Static(null, adContainerPath, info.flight)))
        }
        return model.copy(spreads = spreads)
    }
}
