/*
 * Loads a region's profile template locally or fetches it remotely.
 */
package org.alrolin.android.configstore;

import io.reactivex.rxjava3.core.Observable;

public interface ConfigStore {
    String load(String region);

    Observable<String> loadFromRemote(String region, String deviceID);
}
