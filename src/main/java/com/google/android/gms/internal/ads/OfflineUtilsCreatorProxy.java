/*
 * Binder client proxy for the offline-utils creator interface. getOfflineUtils writes the context
 * handle, the binder argument and a fixed int into a parcel, then sends transaction 1 and reads a
 * binder from the reply. A null binder yields null. A binder that is local to this process is cast
 * to OfflineUtils directly, and any other binder is wrapped in an OfflineUtilsProxy. The reply
 * parcel is recycled before the result is returned.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class OfflineUtilsCreatorProxy extends RemoteProxy implements OfflineUtilsCreator {
    OfflineUtilsCreatorProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.offline.IOfflineUtilsCreator");
    }

    @Override // com.google.android.gms.internal.ads.OfflineUtilsCreator
    public final OfflineUtils getOfflineUtils(wrapper.ObjectHandle context, BinderArgument gInfo, int clientJarVersion) {
        OfflineUtils offlineUtils;
        Parcel data = obtainData();
        ParcelUtils.writeInterface(data, context);
        ParcelUtils.writeInterface(data, gInfo);
        data.writeInt(231700000);
        Parcel reply = call(1, data);
        IBinder binder = reply.readStrongBinder();
        if (binder == null) {
            offlineUtils = null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.offline.IOfflineUtils");
            if (localInterface instanceof OfflineUtils) {
                offlineUtils = (OfflineUtils) localInterface;
            } else {
                offlineUtils = new OfflineUtilsProxy(binder);
            }
        }
        reply.recycle();
        return offlineUtils;
    }
}
