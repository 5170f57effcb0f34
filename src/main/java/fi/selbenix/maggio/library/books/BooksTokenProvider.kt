package fi.selbenix.maggio.library.books

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.editions.EditionsTokenProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider

/** Book access tokens: the entitlements JWT, handed out as for e-editions. */
class BooksTokenProvider(entitlements: EntitlementsProvider?) : TokenProvider by EditionsTokenProvider(entitlements)
