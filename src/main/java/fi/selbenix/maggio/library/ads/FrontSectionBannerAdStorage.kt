package fi.selbenix.maggio.library.ads

/** The banner ad views of a section front, by the banner's id, kept while the front lives. */
class FrontSectionBannerAdStorage : LinkedHashMap<String, BannerAdView>()
