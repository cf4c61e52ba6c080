/*
 * Keeps one wg-quick text config per region name in app storage and falls back to downloading a
 * template over HTTPS. load parses the local file only while the stored template has not expired,
 * and otherwise returns null so that callers fetch remotely. loadFromRemote downloads the
 * template, hands the raw text to the cert manager for storage and parses it into a Config. save
 * writes a config back as wg-quick text.
 */
package com.wireguard.android.configstore;

import android.content.Context;

import com.pelsavio.vpn.cloud.api.WGTemplateAPI;
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.Log;
import com.wireguard.config.BadConfigException;
import com.wireguard.config.Config;

import io.reactivex.rxjava3.core.Observable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Loads and saves configurations as text files, downloading templates from the gateway when needed.
 */
public class FileConfigStore implements ConfigStore {

    private static final String TAG = "FileConfigStore";

    private final Context context;

    public FileConfigStore(final Context context) {
        this.context = context;
    }

    @Override
    public Config load(final String name) {
        File file = fileFor(name);
        Log.d(TAG, "load config: " + file.toString());
        // An expired template yields null even when the file exists; a missing or unparsable file
        // also yields null after logging.
        if (!YamatoCertManager.isWGProfileTemplateExpire(context, name)) {
            try (final FileInputStream stream = new FileInputStream(file)) {
                return Config.parse(stream);
            } catch (final BadConfigException | IOException e) {
                Log.e(TAG, "load " + name + " exception:", e);
            }
        }
        return null;
    }

    @Override
    public Config save(final String name, final Config config) {
        final File file = fileFor(name);
        // Overwrites any earlier file; a write error is only logged and the given config is still
        // returned.
        try (final FileOutputStream stream = new FileOutputStream(file, false)) {
            stream.write(config.toWgQuickString().getBytes(StandardCharsets.UTF_8));
        } catch (final IOException e) {
            Log.e(TAG, "save " + name + " exception:", e);
        }
        return config;
    }

    @Override
    public Observable<Config> loadFromRemote (final String name, final String fqdn) {
        return RetrofitYamatoTaskImpl.initServerAPIWithCerts(context, "https://" + fqdn, WGTemplateAPI.class).downloadProfileTemplate()
                .doOnSubscribe(v -> Log.d(TAG, "downloadProfileTemplate"))
                .map(template -> {
                    // The raw template is stored first and then parsed; a parse exception inside
                    // map becomes onError after the doOnError log.
                    YamatoCertManager.saveYamatoFile(context, template, YamatoCertManager.TEMPLATE_TYPE.WG_TEMPLATE, name);
                    return Config.parse(new BufferedReader(new StringReader(template)));
                })
                .doOnError(error -> Log.e(TAG, "Download failed: " + error.toString()));
    }

    private File fileFor(final String name) {
        // The file name joins the package name, the template type's string form and the region
        // with no separator.
        return new File(context.getFilesDir(), context.getPackageName() + YamatoCertManager.TEMPLATE_TYPE.WG_TEMPLATE + name);
    }
}
