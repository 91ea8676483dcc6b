package com.almevan.app;

/** The name ProvidersActivity uses for ProvidersLoader (0 region label, 1 provider categories). */
public final class ProviderLoader extends ProvidersLoader {
    public ProviderLoader(ProvidersActivity activity, int mode) {
        super(activity, mode);
    }
}
