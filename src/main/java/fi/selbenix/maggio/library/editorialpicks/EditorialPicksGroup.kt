/*
 * Groups editorial picks under one title and keeps them in list order.
 */
package fi.selbenix.maggio.library.editorialpicks

data class EditorialPicksGroup(
    val title: String,
    val items: List<EditorialPick>
)
