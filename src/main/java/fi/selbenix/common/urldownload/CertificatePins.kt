package fi.selbenix.common.urldownload

import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/** SHA-256 fingerprints of the root certificates whose keys the pinned hosts may chain to. */
private val pinnedRootFingerprints = setOf(
    "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6", // ISRG Root X1
    "cb3ccbb76031e5e0138f8dd39a23f9de47ffc35e43c1144cea27d46a5ab1cb5f", // DigiCert Global Root G2
    "8ecde6884f3d87b1125ba31ac3fcb13d7016de7f57cc904fe1cb97c6ae98196e", // Amazon Root CA 1
    "d947432abde7b7fa90fc2e6b59101b1280e0e1c7e4e40fa3c6887fff57a7f4cf", // GTS Root R1
)

private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

/**
 * The SHA-256 hashes of the public keys (SPKI) of the trusted root certificates whose fingerprints
 * are listed above, in the form Cronet's addPublicKeyPins takes.
 */
internal fun certificatePublicKeysMatchingFingerprints(): Set<ByteArray> {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>()
        .flatMap { it.acceptedIssuers.asList() }
        .filter { cert -> sha256(cert.encoded).joinToString("") { "%02x".format(it) } in pinnedRootFingerprints }
        .map { sha256(it.publicKey.encoded) }
        .toSet()
}
