/*
 * Contract for reading a named config locally, writing one back, or fetching one from a remote
 * host as an Observable.
 */
package com.wireguard.android.configstore;

import com.wireguard.config.Config;

import io.reactivex.rxjava3.core.Observable;

public interface ConfigStore {
    Config load(final String name);
    Config save(final String name, final Config config);
    Observable<Config> loadFromRemote (final String name, final String fqdn);
}
