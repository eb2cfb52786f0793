/*
 * Provider that asks its IntegerSource for a value on each get call and returns it unchanged.
 */
package com.google.android.gms.internal.ads;

public final class IntegerProvider implements Provider {
    private final IntegerSource source;

    public IntegerProvider(IntegerSource source) {
        this.source = source;
    }

    @Override // com.google.android.gms.internal.ads.Provider
    public final Integer get() {
        return source.value();
    }
}
