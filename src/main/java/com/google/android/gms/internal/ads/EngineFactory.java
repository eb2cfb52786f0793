/*
 * Returns an untyped object for an algorithm and provider, or throws NoSuchAlgorithmException.
 */
package com.google.android.gms.internal.ads;

import java.security.NoSuchAlgorithmException;

public interface EngineFactory {
    Object getKeyFactory(String algorithm, java.security.Provider provider) throws NoSuchAlgorithmException;
}
