package fi.selbenix.common.utils

/** The SDK's source version, when the build put it in the jar manifest; null otherwise. */
fun richieSdkGitCommitHash(): String? = RichieErrorReporting::class.java.`package`?.implementationVersion
