package com.google.android.gms.internal.ads;

public final class ImageWebViewListener implements LoadResultListener {
    public final LoadCallback owner;

    public ImageWebViewListener(LoadCallback owner_) {
       this.owner = owner_;
    }

    @Override // com.google.android.gms.internal.ads.LoadResultListener
    public final void onLoadResult(boolean success) {
       LoadCallback owner_ = this.owner;
                if (success) {
            owner_.onLoaded();
        } else {
            owner_.onLoadFailed(new LoadError(1,"Image Web View failed to load."));
    }
    }
}
