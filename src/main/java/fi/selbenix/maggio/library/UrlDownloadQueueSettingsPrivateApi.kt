/*
 * Reaches UrlDownloadQueueSettings through reflection to toggle certificate pinning: it reads the
 * enum singleton from its INSTANCE field, looks up the declared
 * setCertificatePinningDisabled(boolean) method, and passes the flag in. Lookup failures surface
 * as IllegalStateException.
 */
package fi.selbenix.maggio.library

import java.lang.reflect.Method

/**
 * Accesses fi.selbenix.common.urldownload.UrlDownloadQueueSettings through reflection.
 */
internal object UrlDownloadQueueSettingsPrivateApi {

    fun getUrlDownloadQueueSettingsInstance(): Any {
        try {
            val clzz = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings")

            val field = clzz.getField("INSTANCE")
            // Only an enum constant named INSTANCE is accepted, which requires the class to be an
            // enum.
            if (!field.isEnumConstant) {
                throw IllegalStateException("INSTANCE is not enum constant")
            }

            field.isAccessible = true
            // The argument is ignored for a static field; a null value fails the !! check and is
            // wrapped below.
            return field.get(clzz)!!
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun getSetCertificatePinningDisabledMethod(instance: Any): Method {
        try {
            // Boolean::class.java is the primitive boolean type, and only methods declared on the
            // instance's own class are found.
            val method: Method = instance.javaClass.getDeclaredMethod("setCertificatePinningDisabled", Boolean::class.java)
            method.isAccessible = true // Make the method callable
            return method
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    fun setCertificatePinningDisabled(isDisabled: Boolean) {
        val instance = getUrlDownloadQueueSettingsInstance()
        getSetCertificatePinningDisabledMethod(instance).invoke(instance, isDisabled)
    }
}
