package fi.selbenix.editions.reader.rendering

import fi.selbenix.editions.reader.loading.TarIndex

/**
 * Rules on issue packages: which entry describes the issue, and when an indexed package can be
 * presented.
 */
class RuleEngine {
    fun isPresentable(index: TarIndex): Boolean = index.entries.containsKey(MANIFEST_PATH)

    companion object {
        const val MANIFEST_PATH = "issue.json"
    }
}
