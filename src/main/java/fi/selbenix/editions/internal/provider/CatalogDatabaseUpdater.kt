package fi.selbenix.editions.internal.provider

import fi.selbenix.common.coroutines.UrlAsyncFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates each organisation's catalog file. The catalog is detached meanwhile, because a full
 * download replaces the attached file, and attached again afterwards.
 */
internal class CatalogDatabaseUpdater(
    private val urlsByOrganization: Map<String, String>,
    private val requestFactory: UrlAsyncFactory,
    private val catalogDatabase: CatalogDatabase,
) {
    suspend fun update() {
        withContext(Dispatchers.Main) { catalogDatabase.close() }
        try {
            for ((organization, url) in urlsByOrganization) {
                val database = catalogDatabase.getOrganizationDatabase(organization) ?: continue
                OrganizationDatabaseUpdater(url, requestFactory, database).update()
            }
        } finally {
            withContext(Dispatchers.Main) { catalogDatabase.open() }
        }
    }
}
