package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import fi.selbenix.common.Log
import io.reactivex.Single
import java.util.concurrent.TimeUnit

object AppSetIdProvider {
    /**
     * Asks Play services for the app set ID; any failure, or no answer within 10 s (the app's start
     * waits on this), gives an [AppSetInfo] without one.
     */
    @JvmStatic
    fun appSetIdentifier(context: Context): Single<AppSetInfo> = Single.create { emitter ->
        try {
            AppSet.getClient(context.applicationContext).appSetIdInfo
                .addOnSuccessListener { emitter.onSuccess(AppSetInfo(it.id)) }
                .addOnFailureListener {
                    Log.warn("App set ID not available", it)
                    emitter.onSuccess(AppSetInfo(null))
                }
        } catch (e: Exception) {
            Log.warn("App set ID not available", e)
            emitter.onSuccess(AppSetInfo(null))
        }
    }.timeout(10, TimeUnit.SECONDS).onErrorReturn {
        Log.warn("App set ID not available", it)
        AppSetInfo(null)
    }
}
