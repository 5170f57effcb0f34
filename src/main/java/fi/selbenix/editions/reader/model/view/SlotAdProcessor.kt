/*
 * Decides after which spreads of an issue slot ads go, stores them on the issue, then signals the
 * completion listener. processAdSlot first checks that the issue is eligible. It then places ads
 * at once, or, while slot ads are still downloading, registers a one-shot listener that places
 * them when the download ends. The early returns and the placement itself each end with
 * onComplete, but in the listener case only once the download has finished.
 */
package fi.selbenix.editions.reader.model.view

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.Log
import fi.selbenix.editions.reader.model.SlotAdInfo

object SlotAdProcessor {

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        issue: IssueViewModel,
        completionListener: CompletionListener
    ) {
        // AdManager fills all three roles here, while the other overload takes each role as a
        // separate argument.
        processAdSlot(adManager, adManager, adManager, issue, completionListener)
    }

    @JvmStatic
    fun processAdSlot(
        adManager: AdManager,
        adManagerListening: AdManagerListening,
        slotAds: SlotAds,
        issue: IssueViewModel,
        completionListener: CompletionListener
    ) {
        // With one spread there is nowhere to put an ad, since the last spread is always skipped.
        if (issue.spreadCount() <= 1) {
            Log.debug("Not enough pages for slot ads.")
            completionListener.onComplete()
            return
        }

        val issueSlotName = issue.adSlotName
        if (issueSlotName == null) {
            completionListener.onComplete()
            return
        }

        if (adManager.isDownloadingSlotAds()) {
            adManagerListening.addSlotListener(
                slotListener(adManagerListening, issue, issueSlotName, slotAds, completionListener)
            )
        } else {
            performPageViews(issue, issueSlotName, slotAds, completionListener)
        }
    }

    private fun performPageViews(
        issue: IssueViewModel,
        slotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener
    ) {
        val infos = ArrayList<SlotAdInfo>()

        // Find out last spread model of this Issue
        val lastSpreadModel: SpreadViewModel = issue.getSpread(issue.spreadCount() - 1)

        // Iterate over models and add a slot ad after each eligible spread
        for (spreadModel in issue.spreads) {
            // An ad goes after a spread, so the last spread is skipped. For example, with spreads
            // at indexInIssue 0 to 3, ads can land at 1, 2 and 3, minus any after a spread whose
            // noAdsAfter is true.
            if (spreadModel.noAdsAfter() || spreadModel == lastSpreadModel) {
                continue
            }

            Log.debug { "Calling nextFlightForSlot for slot '$slotName', spread index: ${spreadModel.indexInIssue}" }
            // A null flight only leaves that position empty, and later spreads still ask for their
            // own flight.
            val adFlight = slotAds.nextFlightForSlot(slotName)
            if (adFlight != null) {
                Log.debug { "Got flight: $adFlight" }
                infos.add(SlotAdInfo(adFlight, spreadModel.indexInIssue + 1))
            }
        }

        // Add the SlotAdInfos to IssueViewModel
        issue.addSlotInfos(infos)

        // Finally, call the CompletionListener
        completionListener.onComplete()
    }

    // Waits for the slot ads download to finish, then runs the page views once
    private fun slotListener(
        adManagerListening: AdManagerListening,
        issue: IssueViewModel,
        slotName: String,
        slotAds: SlotAds,
        completionListener: CompletionListener
    ) = object : AdManager.SlotListener {
        override fun onAllAdsDownloaded() {
            // Removing itself first keeps the placement from running again on a later download
            // event.
            adManagerListening.removeSlotListener(this)
            performPageViews(issue, slotName, slotAds, completionListener)
        }
    }

    interface CompletionListener {
        fun onComplete()
    }
}
