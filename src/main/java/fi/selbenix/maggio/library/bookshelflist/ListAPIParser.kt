package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.json.Json

/** Reads the list API's response: `{"data": {"<list id>": [{"id": ...}, ...]}}`. */
internal class ListAPIParser(private val json: Json) {
    fun parse(data: String): ListAPIData = json.decodeFromString(ListAPIData.serializer(), data)

    fun items(data: String, listId: String): List<ListAPIItem> = parse(data).mapToItem(listId)
}
