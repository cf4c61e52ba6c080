/*
 * Copies a set of certificate files that another app exposes through a content provider into this
 * app's private files directory. getSharingCertificates derives five content URIs from the other
 * app's package name and hands each to saveCertFiles, which streams the provider's file into a
 * local file named after this app's package and the certificate type. The result is true only when
 * all five local files exist.
 */
package com.pelsavio.vpn.dryamato.helper;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.pelsavio.util.Utils;
import com.pelsavio.vpn.cloud.utils.YamatoCertManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CertificateSharingHelper {
    private static final String TAG = "CertHandler";

    private static CertificateSharingHelper certHelper;
    /**
     * Set only when the singleton is first created; later getInstance calls with another Context
     * leave it unchanged.
     */
    private static Context context;

    public static CertificateSharingHelper getInstance(Context ctx) {
		if (certHelper == null) {
			certHelper = new CertificateSharingHelper();
			context = ctx;
		}
		return certHelper;
	}


	public boolean getSharingCertificates(String packageName) {

        boolean certsSaved = false;

        Uri contentUri;
        Uri clientCertUri;
        Uri clientKeyUri;
        Uri p12Uri;
        Uri certCredentialUri;

        contentUri = Uri.parse("content://share.certificate."+packageName+"/CERT/"+YamatoCertManager.CERT_TYPE.CA_CERT.toString());
        clientCertUri = Uri.parse("content://share.certificate."+packageName+"/CERT/"+YamatoCertManager.CERT_TYPE.CLIENT_CERT.toString());
        clientKeyUri = Uri.parse("content://share.certificate."+packageName+"/CERT/"+YamatoCertManager.CERT_TYPE.CLIENT_KEY.toString());
        p12Uri = Uri.parse("content://share.certificate."+packageName+"/CERT/"+YamatoCertManager.CERT_TYPE.P12_FILE.toString());
        certCredentialUri = Uri.parse("content://share.certificate."+packageName+"/CERT/"+YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL.toString());

        boolean caCert=false, clientCertResult=false, clientKeyResult=false,
                p12Result=false, certCredentialResult=false ;

        // Local names prefix the type with this app's own package name, not the source package, so
        // each type always lands in the same file whichever app supplied it, replacing any earlier
        // copy.
        caCert = saveCertFiles(contentUri, context.getPackageName()+YamatoCertManager.CERT_TYPE.CA_CERT.toString());
        clientCertResult = saveCertFiles(clientCertUri, context.getPackageName()+YamatoCertManager.CERT_TYPE.CLIENT_CERT.toString());
        clientKeyResult = saveCertFiles(clientKeyUri, context.getPackageName()+YamatoCertManager.CERT_TYPE.CLIENT_KEY.toString());
        p12Result = saveCertFiles(p12Uri, context.getPackageName()+YamatoCertManager.CERT_TYPE.P12_FILE.toString());
        certCredentialResult = saveCertFiles(certCredentialUri, context.getPackageName()+YamatoCertManager.CERT_TYPE.CERT_CRENDENTIAL.toString());

        // All five copies have already been attempted before this line, so one failure does not
        // skip the rest; the bitwise & is true only when every flag is true.
        certsSaved = caCert & clientCertResult & clientKeyResult & p12Result & certCredentialResult;

        if(!certsSaved) {

            Log.d(TAG, "##### caCert:"+caCert);
            Log.d(TAG, "##### clientCertResult:"+clientCertResult);
            Log.d(TAG, "##### clientKeyResult:"+clientKeyResult);
            Log.d(TAG, "##### p12Result:"+p12Result);
            Log.d(TAG, "##### certCredentialResult:"+certCredentialResult);

        }

        return certsSaved;
	}

    private boolean saveCertFiles(Uri uri , String fileName){

        boolean isSaved = false;
        ParcelFileDescriptor inputPFD = null;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            // Opens the provider's file read-only; a missing provider or file raises
            // FileNotFoundException, which is caught and reported as false.
            inputPFD = context.getContentResolver().openFileDescriptor(uri, "r");
            inStream = new FileInputStream(inputPFD.getFileDescriptor());
            outStream = context.openFileOutput(fileName, Context.MODE_MULTI_PROCESS);
            byte[] buff = new byte[1024];
            int len = 0;

            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((len = inStream.read(buff)) > 0) {

                outStream.write(buff, 0, len);
            }

            outStream.flush();
            inStream.close();
            outStream.close();

            // openFileOutput writes into the app's files directory
            File file = new File(context.getFilesDir(), fileName);

            // Success only checks that a regular file exists after the copy, not its size, so an
            // empty source still counts as saved.
            if (file.exists() && file.isFile()) {
                isSaved = true;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even after the explicit closes above, so all three handles are also released
            // when an exception interrupts the copy.
            Utils.closeQuietly(outStream);
            Utils.closeQuietly(inStream);
            Utils.closeQuietly(inputPFD);
        }

        return isSaved;
    }
}
