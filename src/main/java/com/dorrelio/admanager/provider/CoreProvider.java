package com.dorrelio.admanager.provider;

/**
 * A network's entry provider: registers the network's ad or reporting providers and starts its
 * SDK when initialized.
 */
public abstract class CoreProvider extends Provider {
    @Override
    public String getType() {
        return "core";
    }
}
