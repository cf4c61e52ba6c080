package com.pelsavio.vpn.demo.interfaces;

import android.content.Context;
import android.os.Handler;

import com.pelsavio.vpn.dryamato.data.YamatoVPNProfile;

/**
 * Downloads what the VPN needs from its server for a profile: the certificate chain (reported to
 * the handler) and the profile template.
 */
public interface DrYamatoTask {

    interface DownloadProfileTemplateCb {
        void getResult(boolean isSuccessful);
    }

    void downloadCerts(Context context, Handler handler, YamatoVPNProfile profile);

    void downloadProfileTemplate(Context context, DownloadProfileTemplateCb cb, YamatoVPNProfile profile);
}
