/*
 * Measures how long a host and port take to answer over plain TCP: each probe connects, writes a
 * fixed payload and reads until the peer closes, and several probes are averaged. Every socket in
 * flight is recorded in a class-wide list guarded by the class lock. Because of that list,
 * closeAllTcpSockets on any instance can abort probes still running on other threads.
 */
package com.pelsavio.wifiprotection.utils;

import com.pelsavio.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.SocketFactory;

public class NetworkHelper {
    private static final String TAG = "NetworkHelper";
    /**
     * Sockets whose probe is still running, shared by every instance; each access holds the
     * NetworkHelper.class lock.
     */
    private static ArrayList<Socket> tcpTestingSockets;



    /**
     * Creates the shared list lazily under the class lock, so instances built at the same time on
     * different threads end up sharing one list.
     */
    public NetworkHelper () {
        synchronized (NetworkHelper.class) {
            if (tcpTestingSockets == null) {
                tcpTestingSockets = new ArrayList<>();
            }
        }
    }

    /**
     * Runs five probes one after another and returns the mean elapsed nanoseconds of those that
     * succeeded, or Long.MAX_VALUE when none did. Example: three successes of 30, 40 and 50 ms
     * give 40 ms, returned as 40,000,000.
     */
    public long tcping (String hostname, int port, int timeout) {

        int pingTime = 5;
        int pingSuccess = 0;
        long tcping = 0;
        long tcpingMicros;
        for (int i = 0; i < pingTime; i++) {

            tcpingMicros = socketConnectTime(hostname, port, timeout);
            if (tcpingMicros != -1) {
                tcping += tcpingMicros;
                pingSuccess++;
            }
        }
        if (pingSuccess == 0) {
            return Long.MAX_VALUE;
        } else {
            return tcping / pingSuccess;
        }
    }

    /**
     * Registers the socket before connecting so another thread can close it mid-probe; any
     * exception, including one caused by that close, leaves the result at -1.
     */
    private long socketConnectTime(String dest, int port, int timeoutMillis) {
        long ln = -1;
        Socket socket = null;

        try {
            socket = SocketFactory.getDefault().createSocket();

            synchronized (NetworkHelper.class) {
                NetworkHelper.tcpTestingSockets.add(socket);
            }

            // The timer spans the connect, the 10240-byte write of zeros and the read to end of
            // stream, not the connect alone.
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(dest, port), timeoutMillis);
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            os.write(new byte[10240]);

            // Drain until the peer closes the connection
            while (is.read() != -1) ;
            long end = System.nanoTime();
            ln = end - start;
        } catch (Exception e) {
            Log.d(TAG, "socketConnectTime error: " + e.getMessage());
        } finally {
            // Unregisters first, under the lock, then closes outside it.
            if (socket != null) {
                synchronized (NetworkHelper.class) {
                    tcpTestingSockets.remove(socket);
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ln;
    }

    /**
     * Closing makes a blocked connect or read in socketConnectTime throw, so that probe reports
     * -1; its finally block still calls remove, which finds nothing after clear().
     */
    public void closeAllTcpSockets(){
        synchronized (NetworkHelper.class) {
            for (Socket s : tcpTestingSockets) {
                if (s != null) {
                    try {
                        s.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            tcpTestingSockets.clear();
        }
    }
}
