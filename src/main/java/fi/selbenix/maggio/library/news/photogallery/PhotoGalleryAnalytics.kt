/*
 * Builds and sends analytics events for the photo gallery. Each of the three public entry points
 * passes its own event name to sendGalleryEvent. That function starts an Event with the navigation
 * source and gesture, then adds every article attribute, then the photo's attributes through
 * addPhotoAttributes. The finished event is handed to LibraryAnalytics.write.
 */
package fi.selbenix.maggio.library.news.photogallery

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.model.NewsPhoto

/**
 * Each withAttribute result is reassigned, so the returned Event carries every attribute added
 * here. All keys are prefixed "photo.", and requiredByHtml is sent as "1" or "0" rather than a
 * boolean.
 */
private fun Event.addPhotoAttributes(photo: NewsPhoto): Event {
    var event = this.withAttribute("photo.remote_url", photo.url)
        .withAttribute("photo.caption", photo.caption)
        .withAttribute("photo.local_name", photo.localName)
        .withAttribute("photo.publisher_remote_url", photo.publisherUrl)
        .withAttribute("photo.required_by_html", if (photo.requiredByHtml) "1" else "0")
    // analyticsData is parsed as a JSON object and flattened one level, so {"id":5} becomes
    // attribute "photo.analytics_data.id" = 5. Entries with non-string keys are dropped, and JSON
    // that Jackson cannot read into a map throws out of the send call.
    photo.analyticsData?.let { jsonString ->
        (ObjectMapper().readValue(jsonString, HashMap::class.java) as? Map<*, *>)?.forEach { (key, value) ->
            (key as? String)?.let { keyString ->
                event = event.withAttribute("photo.analytics_data.$keyString", value)
            }
        }
    }
    return event
}

fun onGalleryOpen(navigationSource: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    sendGalleryEvent("Article: Open slideshow", navigationSource, gesture, articleAttributes, photo)

fun onGalleryPhotoView(navigationSource: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    sendGalleryEvent("Article: Slide view", navigationSource, gesture, articleAttributes, photo)

fun onGalleryClose(navigationSource: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) =
    sendGalleryEvent("Article: Close slideshow", navigationSource, gesture, articleAttributes, photo)

private fun sendGalleryEvent(eventName: String, navigationSource: String, gesture: String, articleAttributes: Map<String, Any>, photo: NewsPhoto) {
    var event = Event.create(eventName)
        .withAttribute("NavigationSource", navigationSource).withAttribute("Gesture", gesture)
        .let { event ->
            articleAttributes.entries.fold(event) { updatedEvent, (attrName, attrValue) ->
                updatedEvent.withAttribute(attrName, attrValue)
            }
        }
    event = event.addPhotoAttributes(photo)
    LibraryAnalytics.write(event)
}
