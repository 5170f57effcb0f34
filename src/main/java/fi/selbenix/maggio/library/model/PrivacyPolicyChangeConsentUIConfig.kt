package fi.selbenix.maggio.library.model

data class PrivacyPolicyChangeConsentUIConfig(
    val title: String,
    val changeButtonTitle: String,
)
