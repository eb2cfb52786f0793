package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base of the client side of a binder interface: every call starts with the interface token.
 */
public class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote_, String descriptor_) {
        this.remote = remote_;
        this.descriptor = descriptor_;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        // The token must come first, because the remote side checks it against its descriptor
        // before reading any arguments.
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * Sends the data, recycles it and returns the reply, whose exception header has been read.
     */
    protected final Parcel call(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            // Rethrows any exception the remote side wrote into the reply.
            reply.readException();
        } catch (RemoteException e_) {
            // Recycled only on RemoteException; otherwise the caller owns the reply and must
            // recycle it.
            reply.recycle();
            throw new RuntimeException(e_);
        } finally {
            // data is always recycled, so callers must not touch it after call.
            data.recycle();
        }
        return reply;
    }
}
