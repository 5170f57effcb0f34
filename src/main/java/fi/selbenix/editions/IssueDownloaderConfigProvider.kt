package fi.selbenix.editions

import fi.selbenix.common.appconfig.EditionsConfig

/**
 * Hands the appconfig values the downloader needs: the default package key and IV, used when the
 * issue metadata gives none.
 */
internal class IssueDownloaderConfigProvider(private val appConfig: EditionsConfig) {
    val defaultKey: String? get() = appConfig.key
    val defaultIv: String? get() = appConfig.iv
}
