/*
 * Remote call that asks the app set service for an ID. It takes the connected zzd client and a
 * TaskCompletionSource, marshals a request plus a callback binder into a Parcel, and sends it
 * through a binder transaction on the service proxy. The zzo callback wraps the completion source,
 * so the result arrives later through that callback rather than from this call.
 */
package com.google.android.gms.internal.appset;

import android.os.Parcel;

import com.google.android.gms.appset.zza;
import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.tasks.TaskCompletionSource;

import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ReceiverValue;
import kotlin.reflect.jvm.internal.impl.types.KotlinType;

public final class zzm implements RemoteCall, ReceiverValue {
    @Override
    public final void accept(Object client, Object resultHolder) {
        try {
            zzd appSetClient = (zzd) client;
            TaskCompletionSource taskCompletionSource = (TaskCompletionSource) resultHolder;

            // The client must already be connected, because getService() supplies the zzg proxy
            // that holds the binder used below.
            zzg appSetServiceProxy = (zzg) appSetClient.getService();
            zza request = new zza(null, null);
            // The callback holds the task source, so the service completes the caller's Task
            // through it.
            zzo appSetIdCallback = new zzo(taskCompletionSource);

            Parcel obtainAndWriteInterfaceToken = Parcel.obtain();
            obtainAndWriteInterfaceToken.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetService");
            // Touching the field forces the class to be initialized.
            int i = zzc.$r8$clinit;
            // The 1 written ahead of the request is the standard AIDL marker telling the reader
            // that a non-null parcelable follows.
            obtainAndWriteInterfaceToken.writeInt(1);
            request.writeToParcel(obtainAndWriteInterfaceToken, 0);
            obtainAndWriteInterfaceToken.writeStrongBinder(appSetIdCallback);

            Parcel obtain = Parcel.obtain();
            try {
                // Transaction code 1 with flags 0 is a synchronous, non-one-way call, so the reply
                // parcel is filled before transact returns.
                appSetServiceProxy.zza.transact(1, obtainAndWriteInterfaceToken, obtain, 0);
                // Rethrows any exception the service wrote into the reply.
                obtain.readException();
            } finally {
                // Both parcels are recycled even when transact or readException throws.
                obtainAndWriteInterfaceToken.recycle();
                obtain.recycle();
            }
        } catch (Throwable t) {
            // Every failure, checked or not, propagates unchanged to the caller of accept.
            throw sneakyThrow(t);
        }
    }

    @Override
    public KotlinType getType() {
        // Always throws, so this type never serves as a receiver value.
        throw new IllegalStateException("This method should not be called");
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
