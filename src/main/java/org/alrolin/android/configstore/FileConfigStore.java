/*
 * Keeps per-region profile templates as files in the app's files directory. load returns the
 * cached text, or null when the file is missing, YamatoCertManager reports it expired, or reading
 * fails. loadFromRemote downloads a template through GatewayAPI, lets RetryWithDelay handle
 * errors, and passes each downloaded template to YamatoCertManager.saveYamatoFile before emitting
 * it.
 */
package org.alrolin.android.configstore;

import android.content.Context;

import com.pelsavio.vpn.cloud.api.GatewayAPI;
import com.pelsavio.vpn.cloud.utils.RetrofitYamatoTaskImpl;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.common.RetryWithDelay;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import io.reactivex.rxjava3.core.Observable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileConfigStore implements ConfigStore {
    private static final String TAG = "FileConfigStore";
    private final Context context;

    public FileConfigStore(Context context) {
        this.context = context;
    }

    @Override
    public String load(String region) {
        File file = fileFor(region);
        // Null means there is no usable local template, whether it is absent or expired.
        if (file.exists() == false || YamatoCertManager.isOvpnProfileTemplateExpire(context, region)) {
            return null;
        }
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(file);
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            String strLine;
            // readLine strips line endings and each line is re-appended with "\n", so "a\r\nb"
            // becomes "a\nb\n"; bytes are decoded with the platform default charset.
            while ((strLine = bufferedReader.readLine()) != null) {
                stringBuilder.append(strLine);
                stringBuilder.append("\n");
            }
            bufferedReader.close();
            return stringBuilder.toString();
        } catch (IOException e) {
            Log.e(TAG, "load " + file.getName() + " exception:", e);
            return null;
        }
    }

    @Override
    public Observable<String> loadFromRemote(String region, String deviceID) {
        GatewayAPI apiServer = RetrofitYamatoTaskImpl.initServerAPIWithCerts(context, RetrofitYamatoTaskImpl.getWseFqdnString(context), GatewayAPI.class);
        Log.d(TAG, "loadFromRemote region: " + region + ", deviceId: " + deviceID);
        // The save happens inside map, so it runs only for a template that downloaded
        // successfully, once the retries are over.
        return apiServer.downloadOvpnProfileTemplate(region, PreferenceUtils.getProductType(context), deviceID)
                .retryWhen(new RetryWithDelay(3, 2000))
                .map(template -> {
                    YamatoCertManager.saveYamatoFile(context, template, YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE, region);
                    return template;
                });
    }

    private File fileFor(String region) {
        // The file name is the package name, then the enum constant's string form, then the
        // region, all joined with no separator.
        return new File(context.getFilesDir(), context.getPackageName() + YamatoCertManager.TEMPLATE_TYPE.PROFILE_TEMPLATE + region);
    }
}
