package fi.selbenix.editions.reader.crosswords

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The "feat" object of a page's content data: `{"crosswords": {"cells": [{"r": [x, y, w, h],
 * "solution": "A"}]}}`, cell areas in page points.
 */
@Parcelize
data class CrosswordsPageModel(val crosswords: Crosswords?) : Parcelable {
    @Parcelize
    data class Crosswords(val cells: List<Cell>?) : Parcelable

    @Parcelize
    data class Cell(val r: List<Float>?, val solution: String?) : Parcelable
}
