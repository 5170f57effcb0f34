package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition

enum class EditionsSpringboardFragmentViewType { PRODUCT, EDITORIAL_HEADER, EDITION }

/** The springboard: the latest edition of each product, and the editorial products if configured. */
data class SpringboardContent(val editions: List<Edition>, val editorialProductsContent: EditorialProductsContent?)

data class EditorialProductsContent(val title: String?, val titleColor: ColorGroup?, val editions: List<Edition>)
