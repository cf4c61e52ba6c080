package com.pelsavio.vpn.providers;

import android.content.Context;

/**
 * A data source ProviderManager starts and stops: initialize starts its work, update refreshes
 * it, getData returns what it holds.
 */
public interface IProvider<T> {
    T getData();

    void initialize(Context context);

    void deinitialize();

    void update();
}
