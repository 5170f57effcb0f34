/*
 * Builds the analytics event loggers for the library, and every logger gets the same extra global
 * attributes, read as JSON from legacy preferences. createLoggers builds the HTTP logger first. It
 * then adds loggers named by class in two string-array resources, and last the external loggers
 * keyed by the HTTP analytics configuration's external map, each made only when its dependency
 * flag is set. The HTTP and external loggers get onCreate(context) and the global attributes
 * before they join the list. A failure in one logger is logged and skipped, so the others still
 * load.
 */
package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.parsely.ParselyEventLogger
import fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger
import org.json.JSONObject

/**
 * Holds no state, so each call reads the global attributes from preferences again.
 */
internal object LibraryEventLoggersCreator {

    fun createActivityLoggersCreator(
        context: Context,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
    ): ActivityLoggersCreator {
        // The attributes are null when the preference is missing or is not valid JSON, and the
        // ActivityLoggersCreator gets that null as it is.
        val extraGlobalAttributes = getExtraGlobalAttributes(context)
        return ActivityLoggersCreator(
            extraGlobalAttributes,
            httpAnalyticsConfiguration,
            privacyPolicyConsentProvider)
    }

    fun createLoggers(
        context: Context,
        appSetInfo: AppSetInfo?,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        downloadQueue: IUrlDownloadQueue,
        userAgent: String,
        privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
        appInstallIdentifier: AppInstallIdentifier,
        sharedStateStorage: SharedStateStorage,
    ): Triple<List<LibraryEventLogger>, HttpEventLogger, HttpEventLogger> {
        // The order of the returned list is the HTTP logger, then the default resource loggers,
        // then the additional ones, then the external ones.
        val ret = ArrayList<LibraryEventLogger>()

        val extraGlobalAttributes = getExtraGlobalAttributes(context)

        // always start with HttpEventLogger
        val httpEventLogger = createHttpEventLogger(
            context,
            appSetInfo,
            extraGlobalAttributes,
            httpAnalyticsConfiguration,
            downloadQueue,
            userAgent,
            privacyPolicyConsentProvider,
            appInstallIdentifier,
            sharedStateStorage,
        )
        ret.add(httpEventLogger)

        // The default and additional lists go through the same addLoggers path; only the resource
        // array differs.
        addDefaultLoggers(context, ret, extraGlobalAttributes)
        addAdditionalLoggers(context, ret, extraGlobalAttributes)
        addExternalLoggers(context, ret, extraGlobalAttributes, httpAnalyticsConfiguration, privacyPolicyConsentProvider)

        // The same HttpEventLogger instance fills both the second and third slots of the Triple,
        // and it is also the first element of the list.
        return Triple(ret, httpEventLogger, httpEventLogger)
    }

    private fun addDefaultLoggers(
        context: Context,
        loggers: MutableList<LibraryEventLogger>,
        extraGlobalAttributes: JSONObject?,
    ) {
        addLoggers(context, loggers, R.array.m_config_default_event_loggers, extraGlobalAttributes)
    }

    private fun addAdditionalLoggers(
        context: Context,
        loggers: MutableList<LibraryEventLogger>,
        extraGlobalAttributes: JSONObject?,
    ) {
        addLoggers(context, loggers, R.array.m_config_additional_event_loggers, extraGlobalAttributes)
    }

    private fun addLoggers(
        context: Context,
        ret: MutableList<LibraryEventLogger>,
        arrayIdentifier: Int,
        extraGlobalAttributes: JSONObject?,
    ) {
        // Each entry is a fully qualified class name that is loaded by reflection below.
        val loggerClassNames = context.resources.getStringArray(arrayIdentifier)

        for (loggerClassName in loggerClassNames) {
            // Each entry has its own try, so a class that fails to load, or a failure in
            // initializeEventLogger, only logs and skips that entry; the entries after it are
            // still tried.
            try {
                val loggerClass = Class.forName(loggerClassName)

                initializeEventLogger(context, loggerClass, extraGlobalAttributes).also {
                    ret += it
                }
            } catch (error: Exception) {
                Log.error(error)
            }
        }
    }

    private fun addExternalLoggers(
        context: Context,
        ret: MutableList<LibraryEventLogger>,
        extraGlobalAttributes: JSONObject?,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?
    ) {
        // Without a configuration or an external map, no external loggers are added.
        httpAnalyticsConfiguration ?: return
        val external = httpAnalyticsConfiguration.external ?: return
        // The keys of the external map are iterated; a key that matches none of the names below is
        // ignored, so each recognised name adds at most one logger.
        for (internalLoggerName in external.keys) {
            when (internalLoggerName) {
                "userreport" -> {
                    try {
                        // privacyPolicyConsentProvider is called at creation, so the logger gets
                        // the consent state of that moment; when create returns null, nothing is
                        // added and nothing is logged.
                        if (Dependencies.hasUserReportAnalytics) {
                            UserReportAnalyticsEventLogger.create(
                                context, httpAnalyticsConfiguration, privacyPolicyConsentProvider()
                            )?.also { eventLogger ->
                                eventLogger.onCreate(context)
                                eventLogger.setGlobalAttributes(extraGlobalAttributes)
                                ret += eventLogger
                            }
                        }
                    } catch (exception: Exception) {
                        Log.error("Unable to create UserReportAnalyticsEventLogger: ${exception.localizedMessage}")
                    }
                }
                "firebase" -> {
                    try {
                        if (Dependencies.hasFirebaseAnalytics) {
                            // Here create is used without a null check, so a failure can only show
                            // up as an exception caught below.
                            FirebaseAnalyticsEventLogger.create(
                                context, httpAnalyticsConfiguration, privacyPolicyConsentProvider()
                            ).also { eventLogger ->
                                eventLogger.onCreate(context)
                                eventLogger.setGlobalAttributes(extraGlobalAttributes)
                                ret += eventLogger
                            }
                        }
                    } catch (exception: Exception) {
                        Log.error("Unable to create FirebaseAnalyticsEventLogger: ${exception.localizedMessage}")
                    }
                }
                "parsely" -> {
                    try {
                        if (Dependencies.hasParsely) {
                            // Unlike the other two, this logger gets no consent argument, and a
                            // null result is logged as an error.
                            ParselyEventLogger.create(context, httpAnalyticsConfiguration)?.also { eventLogger ->
                                eventLogger.onCreate(context)
                                eventLogger.setGlobalAttributes(extraGlobalAttributes)
                                ret += eventLogger
                            } ?: run {
                                Log.error("ParselyEventLogger.create couldn't create an instance")
                            }
                        }
                    } catch (exception: Exception) {
                        Log.error("Unable to create ParselyEventLogger: ${exception.localizedMessage}")
                    }
                }
            }
        }
    }

    private fun createHttpEventLogger(
        context: Context,
        appSetInfo: AppSetInfo?,
        extraGlobalAttributes: JSONObject?,
        httpAnalyticsConfiguration: HttpAnalyticsConfiguration?,
        downloadQueue: IUrlDownloadQueue,
        userAgent: String,
        privacyPolicyConsentProvider: () -> PrivacyPolicyConsentInterface?,
        appInstallIdentifier: AppInstallIdentifier,
        sharedStateStorage: SharedStateStorage,
    ): HttpEventLogger {
        // The token falls back to "unknown" both when the key is missing and when the stored value
        // is null.
        val deviceToken = run {
            val preferences = AndroidVersionUtils.legacyPreferences(context)
            preferences.getString("push_instance_token", "unknown") ?: "unknown"
        }

        return HttpEventLogger(
            configuration = httpAnalyticsConfiguration,
            appSetIdentifier = appSetInfo?.identifier,
            downloadQueue = downloadQueue,
            userAgent = userAgent,
            privacyPolicyConsentProvider = privacyPolicyConsentProvider,
            deviceToken = deviceToken,
            appInstallIdentifier = appInstallIdentifier,
            sharedStateStorage = sharedStateStorage
        ).also {
            // The logger is set up with onCreate and the global attributes before it is returned
            // and added first to the list.
            it.onCreate(context)
            it.setGlobalAttributes(extraGlobalAttributes)
        }
    }

    private fun getExtraGlobalAttributes(context: Context): JSONObject? {
        return try {
            val preferences = AndroidVersionUtils.legacyPreferences(context)
            // A missing key returns null early; malformed JSON throws, and the catch below also
            // turns that into null, so callers cannot tell absent attributes from corrupt ones.
            val globalAttributesString = preferences.getString("global_attributes", null) ?: return null
            JSONObject(globalAttributesString)
        } catch (error: Exception) {
            null
        }
    }
}
