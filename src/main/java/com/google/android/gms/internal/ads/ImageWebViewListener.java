/*
 * Turns a boolean load outcome into calls on the owner: true calls onLoaded, and false calls
 * onLoadFailed with a LoadError built from code 1 and a fixed message.
 */
package com.google.android.gms.internal.ads;

public final class ImageWebViewListener implements LoadResultListener {
    public final LoadCallback owner;

    public ImageWebViewListener(LoadCallback owner) {
       this.owner = owner;
    }

    @Override // com.google.android.gms.internal.ads.LoadResultListener
    public final void onLoadResult(boolean success) {
                if (success) {
            owner.onLoaded();
        } else {
            owner.onLoadFailed(new LoadError(1,"Image Web View failed to load."));
    }
    }
}
