package fi.selbenix.common.appconfig

/**
 * This is a function that allows to use [shouldAcceptRemoteReportingEvent] providing the [service],
 * [message] and [context] directly.
 */
public fun shouldAcceptRemoteReportingEvent(configs: Collection<RemoteReporting>, service: String, message: String, context: Any?): Boolean {
    return shouldAcceptRemoteReportingEvent(configs, RemoteReportingEvent(service = service, message = message, context = context))
}

/**
 * Iterates over the configurations and uses the first action (enable or disable) one of them
 * returns. If no configuration returns an action, it will accept the event.
 */
public fun shouldAcceptRemoteReportingEvent(configs: Collection<RemoteReporting>, event: RemoteReportingEvent): Boolean {
    // Order matters: the first configuration returning a non-null action decides.
    val action = configs.firstNotNullOfOrNull {
        it.action(event)
    }

    // Only an explicit Disable rejects; an empty list or no matching rule accepts.
    return action?.let { it is RemoteReporting.Action.Enable } ?: true
}
