package com.pelsavio.vpn.demo.interfaces.impl;

import android.util.Log;

import com.pelsavio.vpn.demo.interfaces.SSLRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Sends HTTPS requests authenticated by a client certificate read from a PKCS12 file. Each call
 * returns the response body, the exception text if the exchange fails, or null if the certificate
 * context cannot be built.
 */
public class YamatoBaseSSLRequest implements SSLRequest {

    private static final String TAG = YamatoBaseSSLRequest.class.getSimpleName();

    /**
     * Shared by all instances and created only once. Every request reloads it from its own file,
     * so the contents are whatever the last request loaded.
     */
    private static KeyStore keyStore = null;
    public static final String API_REGISTER_PATH = "/1.0/product/register";
    public static final String API_UPDATE_PATH = "/1.0/product/update";
    public static final String API_PROFILE_TEMPLATE_PATH = "/2.0/profile";
    public static final String API_STATS_PATH = "/1.0/stats";
    public static final String API_FEATURE_UPDATE_PATH = "/1.0/feature/update";


    /**
     *   This enum refers to different types of ssl requests.
     *   Eg: POST, GET
     */
    public enum REQUEST_TYPE {

        POST,
        GET,
    }

    /**
     *   This function sends a get request to the server via ssl connection.
     *   @param   urlAddr        the URL address.
     *   @param   strParms       the request parameters.
     *   @param   p12Path        the path of the p12 certificates file.
     *   @param   pwd            the password for decrypting the certificates file.
     *
     *   @return the response will be returned in terms of a String type.
     *
     */
    @Override
    public String doGetRequest(String urlAddr, ArrayList<Map<String, String>> strParms, String p12Path, String pwd) {

        HttpURLConnection connection = null;
        String response = "";

        SSLContext sslContext = null;
        try {
            sslContext = getInitClientCertSSLContext(p12Path, pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null stands only for a certificate or context failure. Network and HTTP failures return
        // the exception text instead, so callers can tell the two apart.
        if (sslContext == null) {
            Log.e(TAG, "sslContext is null");
            return null;
        }

        try {
            Log.d(TAG, "start SSL handshake");
            URL url = new URL(urlAddr);
            Log.d(TAG, "SSL Req URL: " + url.getHost() + url.getPath());
            connection = getConnection(url, REQUEST_TYPE.GET, sslContext, strParms);
            connection.connect();
            Log.d(TAG, "convertStreamToString");

            InputStream inputStream;

            // try to get the input stream, if not, get the error stream.
            try {
                // HttpURLConnection throws FileNotFoundException for 404 and 410 responses, and
                // the server's body is then in the error stream. Other IOExceptions go to the
                // outer catch.
                inputStream = connection.getInputStream();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
                inputStream = connection.getErrorStream();
            }

            BufferedReader in2 = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line = "";
            while ((line = in2.readLine()) != null) {
                // This reader keeps line breaks and appends "\n" even after the last line. The
                // POST and PUT readers join lines with no separator.
                buffer.append(line).append("\n");
            }

            response = buffer.toString();

            Log.d(TAG, "endPoint:" + urlAddr + "  ssl response:" + response);

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            // The exception text becomes the return value, so callers get a String either way and
            // must inspect its content.
            response = ex.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }


    /**
     *   load key store (default "PKCS12")
     */
    private void getKeyStore() {

        // Only the instance is created here. load() fills it later, once per request.
        if (keyStore == null) {
            try {
                Log.d(TAG, "load PKCS12");
                keyStore = java.security.KeyStore.getInstance("PKCS12");
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     *   Get a sslContext object after loading certificates key Store.
     *
     *   @param  p12Path      the path of the p12 certificates file.
     *   @param  pwd          the password of certificates.
     *
     *   @return SSLContext   the sslContext object which was successfully loaded certificates key Store, or null on error
     *
     */
    private SSLContext getInitClientCertSSLContext(String p12Path, String pwd) {
        SSLContext sslContext = null;
        try {

            getKeyStore();

            // These checks only log. A missing file fails at FileInputStream and a null pwd fails
            // at toCharArray(). Both end in the catch and return null.
            File p12File = new File(p12Path);
            if (p12File.exists() == false) {
                Log.d(TAG, "p12 file: " + p12Path + " is not existing");
            }
            if (pwd == null) {
                Log.d(TAG, "pwd is null");
            }


            KeyManager[] keyManagers;
            synchronized (YamatoBaseSSLRequest.class) {
                FileInputStream fis = new FileInputStream(p12Path);
                // The same password opens the file and unlocks the private key in kmf.init.
                try {
                    keyStore.load(fis, pwd.toCharArray());
                } finally {
                    fis.close();
                }

                KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                kmf.init(keyStore, pwd.toCharArray());
                keyManagers = kmf.getKeyManagers();
            }

            sslContext = SSLContext.getInstance("TLS");
            // Null trust managers mean the platform's default trust is used for the server
            // certificate. Only the client key is supplied here.
            sslContext.init(keyManagers, null, null);
        } catch (Exception e) {
            e.printStackTrace();

            Log.e(TAG, e.toString());
        }
        return sslContext;
    }


    /**
     *   This function sends a PUT request to the server via ssl connection.
     *   @param   urlAddr
     *   @param   strParms    the request body
     *   @param   p12Path
     *   @param   pwd
     *   @return the response will be returned String type.
     *
     */
    public String doPutRequest(String urlAddr, String strParms, String p12Path, String pwd) {

        HttpURLConnection conn = null;
        String strResult = "";

        SSLContext sslContext = null;
        try {
            sslContext = getInitClientCertSSLContext(p12Path, pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sslContext == null) {
            Log.e(TAG, "sslContext is null");
            return null;
        }

        try {
            Log.d(TAG, "start SSL handshake");
            URL url = new URL(urlAddr);
            Log.d(TAG, "SSL Req URL: " + url.getHost() + url.getPath());
            // POST is passed so the helper takes its body branch, where it sets the method to PUT.
            // There is no connect() call because getInputStream() connects implicitly.
            conn = doPutRequest_getConnection(url, REQUEST_TYPE.POST, sslContext, strParms);
            Log.d(TAG, "convertStreamToString");

            InputStream inputStream;

            // try to get the input stream, if not, get the error stream.
            try {
                inputStream = conn.getInputStream();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
                inputStream = conn.getErrorStream();
            }

            BufferedReader in2 = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line = "";
            while ((line = in2.readLine()) != null) {
                buffer.append(line);
            }

            strResult = buffer.toString();

            Log.d(TAG, "endPoint:" + urlAddr + "  ssl response:" + strResult);

        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            strResult = ex.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return strResult;
    }


    /**
     *   This function sends a POST request to the server via ssl connection.
     *   @param   urlAddr
     *   @param   strParms
     *   @param   p12Path
     *   @param   pwd
     *   @return the response will be returned String type.
     *
     */
    @Override
    public String doPostRequest(String urlAddr, ArrayList<Map<String, String>> strParms, String p12Path, String pwd) {

        HttpURLConnection conn = null;
        String strResult = "";

        SSLContext sslContext = null;
        try {
            sslContext = getInitClientCertSSLContext(p12Path, pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sslContext == null) {
            Log.e(TAG, "sslContext is null");
            return null;
        }
        try {
            Log.d(TAG, "start SSL handshake");
            URL url = new URL(urlAddr);
            Log.d(TAG, "SSL Req URL: " + url.getHost() + url.getPath());
            conn = getConnection(url, REQUEST_TYPE.POST, sslContext, strParms);
            conn.connect();
            Log.d(TAG, "convertStreamToString");
            InputStream inputStream;

            // try to get the input stream, if not, get the error stream.
            try {
                inputStream = conn.getInputStream();
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
                inputStream = conn.getErrorStream();
            }

            BufferedReader in2 = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line = "";
            while ((line = in2.readLine()) != null) {
                buffer.append(line);
            }

            strResult = buffer.toString();

            Log.d(TAG, "endPoint:" + urlAddr + "  ssl response:" + strResult);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            strResult = ex.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return strResult;
    }


    /**
     *   Get a connection object to connect for ssl
     *
     *   @param   url 		     url address
     *   @param   requestType 	 request type
     *   @param   sslContext 	 sslContext object successfully loaded certificates key Store
     *   @param   strParms 		 post params
     *
     *   @return  connection object. If opening failed, connection is null
     *
     */
    private HttpURLConnection getConnection(URL url, REQUEST_TYPE requestType, SSLContext sslContext, ArrayList<Map<String, String>> strParms) {

        Log.d(TAG, "getConnection.......");

        HttpURLConnection conn = null;
        try {

            Log.d(TAG, "start SSL handshake");

            if (requestType == REQUEST_TYPE.GET && strParms != null) {
                StringBuilder queryBuilder = new StringBuilder();
                for (Map<String, String> mapParams : strParms) {
                    for (Map.Entry<String, String> entry : mapParams.entrySet()) {
                        queryBuilder.append(entry.getKey() + "=" + entry.getValue() + "&");
                    }
                }
                if (queryBuilder.length() > 0) {
                    queryBuilder.setLength(queryBuilder.length() - 1);
                    url = new URL(url.toString() + (url.getQuery() == null ? "?" : "&") + queryBuilder.toString());
                }
            }

            conn = (HttpURLConnection) url.openConnection();
            Log.d(TAG, "open connection");
            // The client certificate is attached only for https URLs. A plain http URL connects
            // without it.
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            // Connect and read each give up after 5000 ms. The resulting timeout exception reaches
            // the caller as the response text.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            conn.setUseCaches(false);


            // if the request type is post request, we need to set fix length to build post params.
            if (requestType == REQUEST_TYPE.POST) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                StringBuilder paramsBuilder = new StringBuilder();
                // Maps are flattened in list order. Order within one HashMap is not fixed, and
                // values are not encoded here, so callers encode them. For example, [{a=1},{b=2}]
                // builds "a=1&b=2&".
                for (Map<String, String> mapParams : strParms) {
                    for (Map.Entry<String, String> entry : mapParams.entrySet()) {
                        paramsBuilder.append(entry.getKey().toString() + "=" + entry.getValue().toString() + "&");
                        Log.d(TAG, "key:" + entry.getKey().toString() + ", value:" + entry.getValue().toString());
                    }
                }
                // Drops the trailing "&", so "a=1&b=2&" becomes "a=1&b=2". With no entries the
                // length is 0, substring(0, -1) throws, and the catch returns the connection with
                // no body written.
                String params = paramsBuilder.toString().substring(0, paramsBuilder.toString().length() - 1);

                // Must be set before getOutputStream(). The length counts bytes in the default
                // charset, and it has to match what PrintWriter writes or the stream rejects the
                // body.
                conn.setFixedLengthStreamingMode(params.getBytes().length);
                Log.d(TAG, "params output :" + params);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(params);
                out.flush();
                out.close();
            } else {
                conn.setRequestMethod("GET");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }

    /**
     *   Get a connection object to connect for ssl
     *
     *   @param   url 		     url address
     *   @param   requestType 	 request type
     *   @param   sslContext 	 sslContext object successfully loaded certificates key Store
     *   @param   strParms 		 put body
     *
     *   @return  connection object. If opening failed, connection is null
     *
     */
    private HttpURLConnection doPutRequest_getConnection(URL url, REQUEST_TYPE requestType, SSLContext sslContext, String strParms) {

        Log.d(TAG, "getConnection.......");

        HttpURLConnection conn = null;
        try {

            Log.d(TAG, "start SSL handshake");

            conn = (HttpURLConnection) url.openConnection();
            Log.d(TAG, "open connection");
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            conn.setUseCaches(false);


            // if the request type is PUT request, we need to set fix length to build put params.
            if (requestType == REQUEST_TYPE.POST) {
                conn.setRequestMethod("PUT");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);

                conn.setFixedLengthStreamingMode(strParms.getBytes().length);
                Log.d(TAG, "params output :" + strParms);
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(strParms);
                out.flush();
                out.close();
            } else {
                conn.setRequestMethod("GET");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return conn;
    }


    /**
     *   Convert inputStream to String type.
     *
     *   @param   is
     *
     *   @return String type
     */
    private static String convertStreamToString(InputStream is) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
                e.printStackTrace();
            }
        }

        Log.e(TAG, "Response:" + sb.toString());

        return sb.toString();
    }


    /**
     *   This function sends a POST request to the server via ssl connection on a new thread.
     *   @param   urlAddr
     *   @param   strParms
     *   @param   p12Path
     *   @param   pwd
     *   @param   cb
     *
     *
     */
    @Override
    public void doAsyncPostRequest(final String urlAddr, final ArrayList<Map<String, String>> strParms, final String p12Path, final String pwd, final SSLRequest.YamatoAPICallback cb) {

        // Starts a new thread for each call. The callback runs on that thread, not the caller's,
        // and receives null when the certificate context fails.
        Thread thPost = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = doPostRequest(urlAddr, strParms, p12Path, pwd);

                if (cb != null)
                    cb.YamatoAPIResult(result);
            }
        });
        thPost.start();
    }

    /**
     *   This function sends a GET request to the server via ssl connection on a new thread.
     *   @param   urlAddr
     *   @param   strParms
     *   @param   p12Path
     *   @param   pwd
     *   @param   cb
     *
     *
     */
    @Override
    public void doAsyncGetRequest(final String urlAddr, final ArrayList<Map<String, String>> strParms, final String p12Path, final String pwd, final SSLRequest.YamatoAPICallback cb) {

        Thread thPost = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = doGetRequest(urlAddr, strParms, p12Path, pwd);

                if (cb != null)
                    cb.YamatoAPIResult(result);
            }

        });
        thPost.start();

    }


}
