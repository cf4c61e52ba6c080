/*
 * Runs a control channel over a filesystem Unix socket in the app cache directory and translates
 * its messages into calls on IOvpnAndroidAPI. run() binds the socket, registers the instance in
 * the static active list, accepts one client and then reads line by line, queueing any descriptors
 * passed as ancillary data. Lines of the form ">TYPE:arg" go to handlers for hold, state, need-ok,
 * proxy and byte-count messages, and replies go back through manageCmd on the same socket. The
 * hold flag is shared by the reader thread and main-looper callbacks. A hold ends after the delay
 * the HOLD message gives, or earlier through resume or networkChange.
 */
package org.alrolin.android;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.pelsavio.vpn.utils.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

public class OvpnManagementCore implements Runnable, IOvpnManagementAPI {

	private static final String TAG = "OvpnManagementCore";

	/**
	 * Instances are added once binding is attempted and removed on end of stream or an I/O error;
	 * stopOpenVPN walks the list under the same lock.
	 */
	private final static Vector<OvpnManagementCore> active = new Vector<OvpnManagementCore>();

	private Context mContext;
	private IOvpnAndroidAPI mAndroidAPI;


	private LocalSocket mSocket;

	/**
	 * Set by a ">HOLD:" message on the reader thread and cleared by stopHoldCmd, which can run on
	 * the main thread or on the caller's thread.
	 */
	private boolean mHold = false;

	/**
	 * Time in ms of the last hold release; a new release within 5000 ms of it is delayed by 3000
	 * ms.
	 */
	private long mLast = 0;
	private final Handler mHandler;

	/**
	 * Descriptors received as ancillary data, in arrival order; each PROTECTFD request takes the
	 * oldest one.
	 */
	private LinkedList<FileDescriptor> mFDList = new LinkedList<FileDescriptor>();


	public OvpnManagementCore(Context c, IOvpnAndroidAPI interfaceAndroid) {
		mContext = c;
		mAndroidAPI = interfaceAndroid;
		// Posting to the main looper makes the timed hold release run on the main thread, not on
		// the blocking reader thread.
		mHandler= new Handler(c.getMainLooper());

	}

    @Override
	public void networkChange() {
        // While held, a network change releases the hold instead of sending "network-change".
        if(mHold) {
            stopHold();
        } else {
            manageCmd("network-change\n");
        }
	}

	@Override
	public void pause() {
		signalusr1();
	}

	@Override
	public void resume() {
        stopHold();
	}

	@Override
	public boolean stopVPN() {
		return stopOpenVPN();
	}

	/**
	 * Blocks for the whole connection, so it has to run on its own thread; it returns only at end
	 * of stream or after an I/O error.
	 */
	public void run() {

		String socketName = (mContext.getCacheDir().getAbsolutePath() + "/" + "mgmtsocket");
		LocalSocket serverSocket = new LocalSocket();
		// Up to 8 bind attempts with a 300 ms sleep after each failure, so at most about 2.4 s of
		// waiting.
		int trials = 8;
		while (trials > 0 && !serverSocket.isBound()) {
			try {
				serverSocket.bind(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.FILESYSTEM));
			} catch (IOException e) {
				Log.e(TAG,"bind socket error: ", e);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {}
			}
			trials--;
		}

		// Registration comes before accept, so mSocket may still be null when stopOpenVPN runs;
		// manageCmd then returns false.
		synchronized (active) {
			active.add(this);
		}

		try {
			// Wait for a client to connect
			byte[] buffer = new byte[2048];
			String pendingInput = "";
			// Exactly one client is accepted; closing the listener right after means no later
			// client can connect.
			LocalServerSocket socket = new LocalServerSocket(serverSocket.getFileDescriptor());
			mSocket = socket.accept();
			InputStream instream = mSocket.getInputStream();

			try {
				socket.close();
			} catch (IOException e) {
			}

			while (true) {
				int numbytesread = instream.read(buffer);
				if (numbytesread == -1) {
					synchronized (active) {
						active.remove(this);
					}
					try {
						mSocket.close();
					} catch (IOException e) {
					}
					return;
				}

				FileDescriptor[] fds = null;
				try {
					// Descriptors belong to the read that carried them, so they are collected on
					// every read before the text is parsed.
					fds = mSocket.getAncillaryFileDescriptors();
				} catch (IOException e) {
				}

				if (fds != null) {
					Collections.addAll(mFDList, fds);
				}

				// pendingInput holds any incomplete trailing line; for example, ">STATE:1,CONN"
				// followed by "ECTED\n" is handled as a single line.
				pendingInput += new String(buffer, 0, numbytesread, "UTF-8");
				pendingInput = procInputs(pendingInput);

			}

		} catch (IOException e) {
			synchronized (active) {
				active.remove(this);
			}
		}
	}

	/**
	 * Sends SIGINT to each active instance and closes its socket, which ends that instance's
	 * reader loop; the result is the last send's outcome, or false when the list is empty.
	 */
	private static boolean stopOpenVPN() {
		boolean sendCMD = false;
		synchronized (active) {
			for (OvpnManagementCore mi : active) {
				sendCMD = mi.manageCmd("signal SIGINT\n");
				try {
					if (mi.mSocket != null) mi.mSocket.close();
				} catch (IOException e) {
				}

			}
		}
		return sendCMD;
	}

	public void signalusr1() {
        // Cancels any pending timed release; if a hold is active, no signal is sent and the hold
        // lasts until resume or networkChange.
        mHandler.removeCallbacks(mStopHold);
        if (!mHold) manageCmd("signal SIGUSR1\n");
	}

	/**
	 * Returns true only when the write and the flush both succeed; a null socket or any exception
	 * yields false.
	 */
	public boolean manageCmd(String cmd) {
        try {
            if (mSocket != null) {
                if (mSocket.getOutputStream() != null) {
                    Log.i(TAG, "manageCmd: " + cmd);
                    mSocket.getOutputStream().write(cmd.getBytes());
                    mSocket.getOutputStream().flush();
                    return true;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "manageCmd: " + e.getMessage());
        }
        return false;
	}

	private String procInputs(String pendingInput) {

		// Splits off one full line at a time, accepting "\n" or "\r\n": "a\r\nb\nc" calls
		// procCmd("a"), then procCmd("b"), and returns "c".
		while (pendingInput.contains("\n")) {
			String[] tokens = pendingInput.split("\\r?\\n", 2);
			procCmd(tokens[0]);
			if (tokens.length == 1) pendingInput = "";
			else pendingInput = tokens[1];
		}

		return pendingInput;
	}

	private void procCmd(String cmd) {
		// The type is the text between ">" and the first colon and the argument is the rest:
		// ">HOLD:Waiting:5" gives HOLD and "Waiting:5"; unknown types and SUCCESS replies are
		// ignored.
		if (cmd.startsWith(">") && cmd.contains(":")) {
			if (!cmd.contains("BYTECOUNT")) {
				Log.i(TAG, "procCmd: " + cmd);
			}
			String[] parts = cmd.split(":", 2);
			String cmdType = parts[0].substring(1);
			String argument = parts[1];

			switch (cmdType) {
				case "BYTECOUNT":
					procByteCount(argument);
					break;
				case "HOLD":
					procHoldCmd(argument);
					break;
				case "STATE":
					procState(argument);
					break;
				case "NEED-OK":
					procNeedOkCmd(argument);
					break;
				case "PROXY":
					procProxyCmd(argument);
					break;
			}
		}
		else if (cmd.startsWith("SUCCESS:")) {

		}
	}

	/**
	 * The second colon-separated field gives the wait in seconds: "Waiting:5" posts the release
	 * 5000 ms later.
	 */
	private void procHoldCmd(String argument) {		
		mHold = true;
		String[] parts = argument.split(":");
		int waittime = Integer.parseInt(parts[1]);
		mHandler.postDelayed(mStopHold,waittime * 1000);
	}

	private Runnable mStopHold = new Runnable() {
		@Override
		public void run() {
			stopHoldCmd();
		}
	};

	/**
	 * Any pending timed release is cancelled first, so one hold is released only once. The 3 s
	 * sleep runs on whichever thread calls this. After the release, the peer is asked for byte
	 * counts every 2 seconds and for state messages.
	 */
	private void stopHoldCmd() {
		mHandler.removeCallbacks(mStopHold);
		
		if ((System.currentTimeMillis() - mLast)<5000) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {}
		}

		mHold = false;
		mLast = System.currentTimeMillis();
        manageCmd("hold release\n");
        manageCmd("bytecount 2\n");
        manageCmd("state on\n");
	}

    public void stopHold() {
        if(mHold) stopHoldCmd();
	}

	private void procProxyCmd(String argument) {
        // Every proxy request gets the reply "proxy NONE".
        manageCmd("proxy NONE\n");
	}

	private void procState(String argument) {
		String[] args = argument.split(",", 3);
		String currentstate = args[1];   // 2nd argument
		if (args[2].equals(",,"))
			mAndroidAPI.updateStateToUser(currentstate, "");
		else
			mAndroidAPI.updateStateToUser(currentstate, args[2]);
		
	}

	private void procByteCount(String argument) {
		// Format: <in bytes>,<out bytes>; the values are parsed but not used
		int mark = argument.indexOf(',');
		long in = Long.parseLong(argument.substring(0, mark));
		long out = Long.parseLong(argument.substring(mark + 1));
	}


	private void procNeedOkCmd(String argument) {
		String needed = argument.substring(argument.indexOf('\'') + 1, argument.indexOf('\'', argument.indexOf('\'') + 1));
		String extra = argument.split(":", 2)[1];

		// Only a failed OPENTUN leaves "cancel"; a successful OPENTUN has already replied inside
		// sendTunFD, and unknown requests return without a reply.
		String status = "cancel";
        switch (needed) {
            case "PROTECTFD": {
                // An empty queue yields null; protectFD ignores the resulting failure, and the
                // reply is still "ok".
                FileDescriptor fdtoprotect = mFDList.pollFirst();
                protectFD(fdtoprotect);
                status = "ok";
                break;
            }
            case "IFCONFIG": {
                String[] ipblocks = extra.split(" ");
                int prefixLen = Integer.parseInt(ipblocks[2]);
                mAndroidAPI.setLocalIP(ipblocks[0], ipblocks[1], prefixLen, ipblocks[3]);
                status = "ok";
                break;
            }
            case "OPENTUN": {
                if (!sendTunFD(needed, extra)) break;
                else return;
            }
            case "DNS6SERVER":
            case "DNSSERVER": {
                mAndroidAPI.addDNS(extra);
                status = "ok";
                break;
            }
            case "DNSDOMAIN": {
                status = "ok";
                break;
            }
            case "ROUTE": {
                String[] routeparts = extra.split(" ");
                // Five fields pass fields 0, 1, 2 and 4; three or four pass null as the last; with
                // fewer, no route is added but "ok" is still sent.
                if (routeparts.length == 5)
                    mAndroidAPI.addRoute(routeparts[0], routeparts[1],
                            routeparts[2], routeparts[4]);
                else if (routeparts.length >= 3)
                    mAndroidAPI.addRoute(routeparts[0], routeparts[1],
                            routeparts[2],
                        null);
                status = "ok";
                break;
            }
            case "PERSIST_TUN_ACTION": {
                status = mAndroidAPI.getTunStatus();
                break;
            }
            default:
                // Unknown requests get no reply
                return;
        }

		manageCmd(String.format("needok '%s' %s\n", needed, status));
	}


	private void protectFD(FileDescriptor fdtoprotect) {
		try {
			// The raw int is read through FileDescriptor's hidden accessor; after protect, this
			// int is closed. A null descriptor or any reflection failure is ignored silently.
			Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
			int fdint = (Integer) getInt.invoke(fdtoprotect);
			mAndroidAPI.protect(fdint);
			NativeAPI.close(fdint);
		}
		catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException | NullPointerException e) {
		}
	}

	private boolean sendTunFD(String needed, String extra) {
		// Only the "tun" type is handled; false makes the caller reply "cancel".
		if (!extra.equals("tun")) {
			return false;
		}

		ParcelFileDescriptor pfd = mAndroidAPI.openTun();
		if (pfd == null)
			return false;
		int fdint = pfd.getFd();
		try {
			Method setInt = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
			FileDescriptor fdtosend = null;

			fdtosend = new FileDescriptor();

			setInt.invoke(fdtosend, fdint);
			FileDescriptor[] fds = {fdtosend};
			// The descriptor rides as ancillary data on the next write, so it has to be set before
			// the needok reply is sent.
			mSocket.setFileDescriptorsForSend(fds);

			String cmd = String.format("needok '%s' %s\n", needed, "ok");
			manageCmd(cmd);

			// Stop attaching the descriptor to later writes
			mSocket.setFileDescriptorsForSend(null);

			// Closes the app's own copy once the descriptor has been sent.
			pfd.close();
			return true;

		} catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IOException | IllegalAccessException e) {
			return false;
		}
	}

}
