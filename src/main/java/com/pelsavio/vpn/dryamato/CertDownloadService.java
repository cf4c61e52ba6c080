/*
 * Bound service that clients reach through a Messenger: onBind hands out the binder of mMessenger,
 * and its IncomingHandler receives each Message and dispatches on the what code. CHECK_CERT_EXIST
 * and DOWNLOAD_CERT name the recognised requests, and any other code falls through to the default
 * Handler behaviour. getStringFromInputStream is a static helper that turns a stream into one
 * string.
 */
package com.pelsavio.vpn.dryamato;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CertDownloadService extends Service {

	private static final String TAG = "CertDownloadService";

	public static final String CERT_DOWNLOAD_PATH = "https://cert.example:443/1.0/certificate";

    public final static int CHECK_CERT_EXIST = 1;
    public final static int DOWNLOAD_CERT = 2;

    public final static int SERVICE_RESPONSE_CERT_RESULT = 0;

    /**
     * Created together with the service instance, so every client bound to this service shares one
     * handler and one Messenger.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    private Messenger msger = null;
    /**
     * Overwritten by each incoming message, including unrecognised ones, so it only ever holds the
     * latest request.
     */
    private Message responseMessage;


    public static final String CERT_DOWNLOAD_PARAMS = "authKey=<AUTH_KEY>&deviceId=<DEVICE_ID>&accountId=<ACCOUNT_ID>&osType=2";


    private class DownloadRunnable implements Runnable{
        @Override
        public void run() {
        }
    }


    @Override
	public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
	}

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            responseMessage = msg;

            switch (msg.what) {
                case CHECK_CERT_EXIST:
                {
                    break;
                }

                case DOWNLOAD_CERT: {
                    break;
                }

                default:
                    super.handleMessage(msg);
            }

        }
    }


	/**
	 * Joins all lines without separators, so a body of "a\nb" becomes "ab"; if reading fails
	 * midway, the text read so far is returned, and closing the reader in the finally block also
	 * closes the stream.
	 */
	private static String getStringFromInputStream(InputStream is) {

		BufferedReader aBufferedReader = null;

		StringBuilder aStringBuilder = new StringBuilder();

		String aLine;

		try {
			aBufferedReader = new BufferedReader(new InputStreamReader(is));

			while ((aLine = aBufferedReader.readLine()) != null) {
				aStringBuilder.append(aLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {

			if (aBufferedReader != null) {
				try {
					aBufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return aStringBuilder.toString();
	}
}
