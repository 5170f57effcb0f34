/*
 * Pairs the appconfig in use with whether it was updated, so callers can read appConfig from
 * either case.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

sealed class AppConfigResult(val appConfig: AppConfig) {
    class Updated(appConfig: AppConfig) : AppConfigResult(appConfig)
    class NotUpdated(appConfig: AppConfig) : AppConfigResult(appConfig)
}
