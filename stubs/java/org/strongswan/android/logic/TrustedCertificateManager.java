/*
 * Stand-in for org.strongswan.android.logic.TrustedCertificateManager of the strongSwan Android client
 * (not served). Like the original it reads the CA certificates the device trusts from the
 * "AndroidCAStore" key store, whose aliases begin with "system:" for preinstalled and "user:" for
 * user-added ones. Where that store does not exist (a JVM) both tables stay empty.
 */
package org.strongswan.android.logic;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

public class TrustedCertificateManager {
    private static final String TAG = "TrustedCertificateManager";

    private static TrustedCertificateManager sInstance;

    private Hashtable<String, X509Certificate> mSystemCAs = new Hashtable<>();
    private Hashtable<String, X509Certificate> mUserCAs = new Hashtable<>();
    private boolean mLoaded;

    public static synchronized TrustedCertificateManager getInstance() {
        if (sInstance == null) {
            sInstance = new TrustedCertificateManager();
        }
        return sInstance;
    }

    /**
     * Reads the trusted certificates again.
     */
    public synchronized TrustedCertificateManager load() {
        Hashtable<String, X509Certificate> system = new Hashtable<>();
        Hashtable<String, X509Certificate> user = new Hashtable<>();
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate cert = store.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    if (alias.startsWith("system:")) {
                        system.put(alias, (X509Certificate) cert);
                    } else if (alias.startsWith("user:")) {
                        user.put(alias, (X509Certificate) cert);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read AndroidCAStore: " + e);
        }
        mSystemCAs = system;
        mUserCAs = user;
        mLoaded = true;
        return this;
    }

    public synchronized Hashtable<String, X509Certificate> getSystemCACertificates() {
        if (!mLoaded) {
            load();
        }
        return new Hashtable<>(mSystemCAs);
    }

    /**
     * Reads the store again on each call, so that a CA the user installed or removed is seen (the
     * VPN module checks its CA after the install and every minute); the callers' flag (false)
     * changes nothing here.
     */
    public synchronized Hashtable<String, X509Certificate> getUserCACertificates(boolean option) {
        load();
        return new Hashtable<>(mUserCAs);
    }
}
