/*
 * Factory that returns an OfflineUtils from a handle, a binder argument and an int.
 */
package com.google.android.gms.internal.ads;

public interface OfflineUtilsCreator {
    OfflineUtils getOfflineUtils(wrapper.ObjectHandle context, BinderArgument gInfo, int clientJarVersion);
}
