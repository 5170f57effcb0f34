package fi.selbenix.editions.reader.model

import fi.selbenix.editions.reader.crosswords.CrosswordsPageModel

/**
 * Optional content data: links and crosswords.
 */
@ReaderTemporaryAPI
data class ContentData(val links: ArrayList<ContentDataLink>?, val crosswords: CrosswordsPageModel?)
