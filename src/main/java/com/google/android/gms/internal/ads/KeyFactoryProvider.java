/*
 * Creates a java.security KeyFactory for the named algorithm from the given provider, or from the
 * default provider search when the provider is null; NoSuchAlgorithmException propagates to the
 * caller.
 */
package com.google.android.gms.internal.ads;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

public final class KeyFactoryProvider implements EngineFactory {
    @Override // com.google.android.gms.internal.ads.EngineFactory
    public final Object getKeyFactory(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        if (provider == null) {
            return KeyFactory.getInstance(algorithm);
        } else {
            return KeyFactory.getInstance(algorithm, provider);
        }
    }
}
