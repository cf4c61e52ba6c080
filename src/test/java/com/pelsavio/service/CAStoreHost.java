package com.pelsavio.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's part of its trusted CAs, played as Android plays it: the "AndroidCAStore" key store
 * (a JCA provider; its "user:" entries are the CAs the user installed), and the credential
 * installer, which takes an android.credentials.INSTALL intent's CERT, adds it to the store once
 * the user confirms (the user here always does) and returns RESULT_OK to the activity that asked.
 * register() puts an empty store on the device.
 */
public class CAStoreHost extends KeyStoreSpi {
    private static final Map<String, Certificate> sEntries = new ConcurrentHashMap<>();

    public static void register() {
        sEntries.clear();
        Security.removeProvider("AndroidCAStore");
        Provider provider = new Provider("AndroidCAStore", "1.0", "the device's trusted CAs") {
        };
        provider.put("KeyStore.AndroidCAStore", CAStoreHost.class.getName());
        Security.addProvider(provider);
    }

    /** The installer's answer to the intent the activity started; false if it is no install intent. */
    public static boolean install(Activity asking, Intent intent) throws Exception {
        if (!"android.credentials.INSTALL".equals(intent.getAction())) {
            return false;
        }
        X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(intent.getByteArrayExtra("CERT")));
        sEntries.put("user:" + ca.getSubjectX500Principal().getName() + "." + ca.getSerialNumber(), ca);
        System.out.println("   installer: " + intent.getStringExtra("name") + " (" + ca.getSubjectX500Principal().getName()
                + ") added to the user's trusted CAs");
        shadowOf(asking).receiveResult(intent, Activity.RESULT_OK, null);
        return true;
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(sEntries.keySet());
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return sEntries.get(alias);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return sEntries.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return sEntries.size();
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return sEntries.containsKey(alias);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException();
    }
}
