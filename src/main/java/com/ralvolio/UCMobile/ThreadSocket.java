/*
 * A background thread that owns one TCP connection to the given server and port: it reads
 * newline-ended sentences, passes each to the ThreadSocketEvents listener, and writes commands
 * queued from other threads. run() sets a repeating wakeup alarm, runs loop() until a disconnect
 * is requested or a timeout or error occurs, then sends an optional farewell line, closes the
 * streams and socket, and reports the disconnection. Other threads work with it only through
 * volatile flags and the command queue: SendScheduled appends, TransformToSecured asks for an
 * in-place TLS upgrade, and ForceDisconnect requests shutdown. A heartbeat goes out after
 * HEARTBEAT_RATE ms without network activity.
 */
package com.ralvolio.UCMobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.ralvolio.UCMobile.sys.LeechInputStream;
import com.ralvolio.UCMobile.sys.UncaughtExHandler;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class ThreadSocket extends Thread
{
	private static final char CHAR_EOL = '\n';
	private static final String strIdentity = "UC.SckThread";

    private static final boolean debugTimeStamp = true;
	
    private static final boolean debugSessionMark = true;
	/**
	 * Per-instance tag built from the elapsed time at construction; it is empty when
	 * debugSessionMark is false.
	 */
	private final String debugSessionMarkString = debugSessionMark
			? 
			"S"  + Long.toHexString(SystemClock.elapsedRealtime())
			:
			"";
	/**
	 * Appended to every scheduled command, heartbeat and farewell line.
	 */
	private final String debugSessionMarkCommandString = debugSessionMark
			?
			"<SMK>" + debugSessionMarkString + "</SMK>"
			:
			"";

	/**
	 * Passed to ThreadSocketDisconnected; SetDisconnectReason keeps only the first reason set
	 * after NONE.
	 */
	public static final int DISCONNECT_REASON_NONE = 0; 
	public static final int DISCONNECT_REASON_GRACEFULLY = 1;
	public static final int DISCONNECT_REASON_EXTERNAL_PROBLEM = 10;
	public static final int DISCONNECT_REASON_CANT_CONNECT = 11;
	public static final int DISCONNECT_REASON_TIMEOUT = 12;
	public static final int DISCONNECT_REASON_IOERROR = 13;
	public static final int DISCONNECT_REASON_EXCEPTION = 14;
	public static final int DISCONNECT_REASON_SSO_ERROR = 15;
	public static final int DISCONNECT_REASON_SSL_ERROR = 16;
	public static final int DISCONNECT_REASON_UNKNOWN = 100;
    
	/**
	 * Most callbacks run on the socket thread, but ThreadSocketLog can also run on a thread
	 * calling ForceDisconnect or on the alarm receiver's thread.
	 */
	public interface ThreadSocketEvents
	{
		public void ThreadSocketDisconnected(ThreadSocket sender, int disconnectReason, String text);
		public void ThreadSocketConnected(ThreadSocket sender);
		public void ThreadSocketSentence(ThreadSocket sender, String sentence);
		public void ThreadSocketLog(ThreadSocket sender, String text);
		// Invoked before the output/input are shut down; a non-empty result is sent as the last line
		public String ThreadSocketBeforeDisconnect(ThreadSocket sender);
		// true: heart beat was sent (rate is HEARTBEAT_RATE)
		public boolean ThreadSocketCustomHeartbeat(ThreadSocket sender);
	}
	
	private ThreadSocketEvents _events;
	private String _server;
	private int _port;
	/**
	 * When true, LogAdaptive messages go to the listener instead of logcat.
	 */
	private final boolean _paranoicLogs;
	private final Context context;
	
	/**
	 * Set by ForceDisconnect; loop() tests it on every pass, and the error paths use it so an
	 * expected teardown error does not overwrite the reason.
	 */
	private AtomicBoolean disconnectionRequested = new AtomicBoolean(false);
	/**
	 * Makes a second execution of run() return at once.
	 */
	private volatile boolean singleRun = false;
	private volatile boolean connectedOnce = false;
	private volatile boolean disconnectedOnce = false;
	private volatile int disconnectReason = DISCONNECT_REASON_NONE;
	private volatile String errorDescription = null;
	
	/**
	 * Upper bound in ms for the idle sleep between loop passes.
	 */
	private static final long sleepTimeMax = 2500;
	
	private static final int BUFF_LEN = 2048;

	/**
	 * Idle time in ms after the last read or write before a heartbeat is sent.
	 */
	public static final long HEARTBEAT_RATE = 60000;

	private Socket sock = null;
	private InputStream input = null;
	private OutputStream output = null;
	
	/**
	 * Request flag that any thread may set; the upgrade itself runs only on the socket thread.
	 */
	private volatile boolean transformToSecured = false;
	private boolean secured = false;
	private boolean handshakeCompleted = false;

	/**
	 * Guarded by synchronizing on the vector itself; commandsToSendCount is a volatile mirror, so
	 * loop() can test for work without taking the lock.
	 */
	private Vector<String> commandsToSend = new Vector<String>();
	private volatile int commandsToSendCount = 0;
	
	/**
	 * Queued commands are encoded as UTF-8 when true, otherwise as ISO-8859-1; the farewell line
	 * is always UTF-8.
	 */
	public boolean sendAsUtf8 = false;
	
	/**
	 * Armed by the first SendScheduled call with a positive timeout and cleared whenever bytes
	 * arrive; if it is still armed past the limit, loop() ends with TIMEOUT.
	 */
	public volatile boolean checkTimeoutOnce = false;
	public volatile long checkTimeoutLimit = 0;
	
	/**
	 * Zero until the connection is up, which suppresses heartbeats before then.
	 */
	private long networkActivityTimestamp = 0;

	private byte[] cmdHbBuffer = null;

	private static final byte[] bufferEol = new byte[1];

	static
	{
		bufferEol[0] = CHAR_EOL;
	}
	
	public ThreadSocket(ThreadSocketEvents events, Context context, String server, int port, boolean paranoicLogs)
	{
		_events = events;
		_server = server;
		_port = port;
		_paranoicLogs = paranoicLogs;
		setName("UC.Net");
		this.context = context;
	}
	
	private volatile AlarmManager am = null;
	private final Object kickerMutex = new Object();
	private volatile PendingIntent kicker = null;
	private volatile BroadcastReceiver broadcastReceiver = null;
	private volatile PowerManager.WakeLock wakeLock = null;
	
	/**
	 * Registers a receiver for an action name made unique by an elapsed-time suffix, plus a wakeup
	 * alarm every 30 s starting 30 s from now; each alarm calls kickMe, which ends a pending
	 * mySleep early. The second check inside kickerMutex prevents a double registration. If
	 * registration fails, kicker stays null and releaseKicker does nothing.
	 */
	private void initKicker()
	{
		if (context == null) return;
		if (kicker != null) return;
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		final String action = "com.ralvolio.UCMobile.KICK" + String.valueOf(SystemClock.elapsedRealtime());
		IntentFilter intentFilter = new IntentFilter(action);
		final PendingIntent newKicker = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);
		final BroadcastReceiver newReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context arg0, Intent arg1)
			{
				LogAdaptive("Kick!");
				kickMe();
			}
		};
		synchronized (kickerMutex)
		{
			if (kicker != null) return;
			try
			{
				context.registerReceiver(newReceiver, intentFilter);
				am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30000, 30000, newKicker);
				kicker = newKicker;
				broadcastReceiver = newReceiver;
			}
			catch (Exception e)
			{
				LogUser("initKicker() Ex: " + e.toString());
				return;
			}
		}
		LogUser("initKicker() Done");
	}

	/**
	 * Each release step has its own try block, so a failed unregister still lets the alarm be
	 * cancelled.
	 */
	private void releaseKicker()
	{
		if (kicker==null) return;
		LogUser("releaseKicker()");
		synchronized (kickerMutex)
		{
			if (kicker == null) return;
			try
			{
				context.unregisterReceiver(broadcastReceiver);
			}
			catch (Exception e)
			{
				LogUser("releaseKicker() Ex1: " + e.toString());
			}
			try
			{
				am.cancel(kicker);
			}
			catch (Exception e)
			{
				LogUser("releaseKicker() Ex2: " + e.toString());
			}
		}
	}
	
	private void markNetworkActivity()
	{
		networkActivityTimestamp = SystemClock.elapsedRealtime();
	}

	/**
	 * Sends a heartbeat once HEARTBEAT_RATE ms have passed since the last activity; for example,
	 * last activity at 100000 and now 160000 sends one. If the listener returns true, nothing is
	 * written here and the timestamp is left as it is.
	 */
	private void checkNetworkActivity() throws IOException
	{
		if (networkActivityTimestamp == 0) return;
		if (SystemClock.elapsedRealtime() < networkActivityTimestamp + HEARTBEAT_RATE) return;
		if (output == null) return;
		if (disconnectionRequested.get()) return;

		// Handling custom heart beat
		if (_events.ThreadSocketCustomHeartbeat(this))
		{
			LogUser("[HB] Custom heart beat sent");			
			return;
		}
		
		// The heartbeat bytes are built once and reused for every later heartbeat.
		if (cmdHbBuffer == null)
		{
			String cmdHbString = "<CMD>HB</CMD>" + debugSessionMarkCommandString; 
			LogUser("Heart beat cache created: "+cmdHbString);
			cmdHbBuffer = (cmdHbString + "\n").getBytes();
		}
		output.write(cmdHbBuffer, 0, cmdHbBuffer.length);
		output.flush();
		markNetworkActivity();
		LogUser("Heart beat sent: <CMD>HB</CMD>[...]");
	}
	
	public boolean wasConnected()
	{
		return connectedOnce;
	}
	
	public boolean wasDisconnected()
	{
		return disconnectedOnce;
	}
	
	/**
	 * False before the connection is made and again after run() has reported the disconnection.
	 */
	public boolean isConnected()
	{
		return connectedOnce && !disconnectedOnce;
	}

	private void LogAdaptive(String text)
	{
		if (_paranoicLogs)
			LogUser(text);
		else
			LogSystem(text);
	}
	
	private void LogUser(String text)
	{
		_events.ThreadSocketLog(this, text);
	}
	
	private void LogSystem(String text)
	{
		Log.d(strIdentity, text);
	}
	
	/**
	 * The first reason wins, so a GRACEFULLY set by ForceDisconnect is not replaced by a later
	 * error raised during teardown.
	 */
	private void SetDisconnectReason(int reason)
	{
		if (disconnectReason == DISCONNECT_REASON_NONE)
		{
			LogUser("Disconnect reason set: " + String.valueOf(reason));
			disconnectReason = reason;
		}
	}
	
	/**
	 * Returns at once if a disconnect was already requested or has finished. A 15 s partial wake
	 * lock keeps the device awake during teardown, and a null error means a graceful disconnect.
	 * It then polls every 250 ms, at most 11 times (about 2.75 s), for run() to finish. If run()
	 * is still going, it interrupts the thread, except when called from the socket thread itself.
	 */
	public void ForceDisconnect(String error)
	{
		if (disconnectionRequested.get()) return;
		if (disconnectedOnce) return;
		if (wakeLock != null)
		{
			wakeLock.acquire(15000);
		}
		SetDisconnectReason(error == null ? DISCONNECT_REASON_GRACEFULLY : DISCONNECT_REASON_EXTERNAL_PROBLEM);
		errorDescription = error;
		disconnectionRequested.set(true);
		
		int iSleep = 0;
		
		try
		{
			while (iSleep < 11)
			{
				if (disconnectedOnce)
					break;
				
				Thread.sleep(250);
				iSleep++;
			}
		}
		catch (Exception exSleep) { }
		
		if (!disconnectedOnce)
		{
			if (Thread.currentThread().getId() != this.getId())
			{
				try
				{
					this.interrupt();
				}
				catch (Exception exInterrupt) { }
			}
		}
	}

	/**
	 * Only raises the flag; loop() performs the upgrade on its next check.
	 */
	public boolean TransformToSecured()
	{
		transformToSecured = true;
		
		return true;
	}

	/**
	 * Wraps the connected plain socket in TLS, logs the supported and enabled protocols, and
	 * handshakes. It then checks the server name with the default HostnameVerifier and swaps in
	 * new input and output streams. A name mismatch throws SSLHandshakeException, which loop()
	 * maps to DISCONNECT_REASON_SSL_ERROR.
	 */
	private void DoTransformToSecured() throws IOException, KeyManagementException, NoSuchAlgorithmException
	{
		if (secured) return;
		
		LogUser("Securing the channel...");
		
        final TrustManager[] trustAllCerts = new TrustManager[] {
                new X509TrustManager()
                {
                        @Override
                        public void checkClientTrusted(
                                        java.security.cert.X509Certificate[] chain,
                                        String authType) {
                        }

                        @Override
                        public void checkServerTrusted(
                                        java.security.cert.X509Certificate[] chain,
                                        String authType) {
                        }

                        @Override
                        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                        }
                }
        };

        // trustAllCerts is not installed; the context uses the default trust managers
        javax.net.ssl.SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLSv1.2");
        // Null arguments select the platform's default key managers, trust managers and random
        // source.
        sslContext.init(null, null, null);
        // The TLS socket is layered over the open plain socket with autoClose true, so closing it
        // later also closes the plain socket.
        SSLSocketFactory sf = sslContext.getSocketFactory();
        // Create an ssl socket
        SSLSocket sslSocket = (SSLSocket)sf.createSocket(sock, _server, sock.getPort(), true);
        
        String supportedProtocols[]=sslSocket.getSupportedProtocols();
        StringBuilder sb=new StringBuilder();
        sb.append("Supported: ");
        for (int i=0;i<supportedProtocols.length;i++)
        {
        	if (i>0)
        		sb.append(',');
        	sb.append(supportedProtocols[i]);
        }
        LogUser(sb.toString());
        supportedProtocols=sslSocket.getEnabledProtocols();
        sb=new StringBuilder();
        sb.append("Enabled: ");
        for (int i=0;i<supportedProtocols.length;i++)
        {
        	if (i>0)
        		sb.append(',');
        	sb.append(supportedProtocols[i]);
        }
        LogUser(sb.toString());
        
		sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener()
		{
			@Override
			public void handshakeCompleted(HandshakeCompletedEvent arg0)
			{
				LogUser("Handshake completed");
				handshakeCompleted = true;
			}
		});
		
		LogUser("Handshaking...");
		
		sslSocket.startHandshake();
		
		try
		{
			// Polls every 100 ms until the listener sets the flag; an interrupt ends the wait
			// early.
			while (!handshakeCompleted)
			{
				mySleep(100);
			}
		}
		catch (InterruptedException ey) { }
		
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(_server, sslSocket.getSession()))
		{
			throw new SSLHandshakeException("Host name mismatch: " + _server);
		}
		
		input = new LeechInputStream(sslSocket.getInputStream(), BUFF_LEN);
		output = new BufferedOutputStream(sslSocket.getOutputStream());
		
		LogUser("New input stream: "+input.toString()+", output stream: "+output.toString());
		
		// Replacing sock makes the later shutdown and close calls in run() act on the TLS socket.
		sock = sslSocket;
		secured = true;
		
		LogUser("Secured");
	}
	
	public boolean IsSecured()
	{
		return secured;
	}
	
	/**
	 * Returns false after the disconnection, otherwise true, even before the connection is up,
	 * since the queue is drained by loop(). A timeout arms only if none is armed, so an earlier
	 * deadline is kept; for example, a 30 s timeout at elapsed 1000 sets the limit to 31000. A
	 * command "<CMD>X</CMD>" queued at elapsed 5000 becomes "<CMD>X</CMD><TS>5000</TS>" followed
	 * by the session mark.
	 */
	public boolean SendScheduled(String sCommand, int iTimeout)
	{
		if (disconnectedOnce)
		{
			LogUser("Attempt to send data when disconnected: "+sCommand);
			return false;
		}
		
		if (iTimeout > 0)
		{
			if (!checkTimeoutOnce)
			{
				checkTimeoutLimit = SystemClock.elapsedRealtime() + 1000L * iTimeout;
				checkTimeoutOnce = true;
			}
		}

		String sResult = sCommand + "<TS>" + String.valueOf(SystemClock.elapsedRealtime()) + "</TS>";
		sResult += debugSessionMarkCommandString;

		LogAdaptive("Scheduled: ["+Integer.toHexString(sResult.hashCode())+"] "+sResult);
		
		synchronized (commandsToSend)
		{
			commandsToSendCount++;
			commandsToSend.addElement(sResult);
		}
		
		return true;
	}
	
	/**
	 * A failed connect sets CANT_CONNECT, unless a disconnect was already requested, and returns
	 * without ever calling ThreadSocketConnected.
	 */
	private void loop()
	{
		LogUser("Connecting");
		
		try
		{
			sock = new Socket(_server, _port);
			LogUser("Setting options");
			sock.setKeepAlive(true);
			// close() may block up to 1 second while unsent data is delivered.
			sock.setSoLinger(true, 1);
			input = sock.getInputStream();
			output = sock.getOutputStream();
			LogUser("Input stream: "+input.toString()+", output stream: "+output.toString());
		}
		catch (Exception e)
		{
			if (wakeLock != null)
			{
				wakeLock.acquire(15000);
			}
			if (!disconnectionRequested.get())
			{
				LogUser("Error: "+e.toString());
				SetDisconnectReason(DISCONNECT_REASON_CANT_CONNECT);
			}
			return;
		}

		LogUser("Now connected");
		
		connectedOnce = true;
		_events.ThreadSocketConnected(this);
		// Starting the activity clock here is what enables heartbeats.
		markNetworkActivity();
		
		try
		{
			String sBuff;
			// Parser state kept across chunks: sbBuff holds the current sentence, cPrev the
			// previous byte, and _80byte/_80num/_80len a pending multibyte UTF-8 sequence of up to
			// 4 bytes.
			StringBuffer sbBuff = new StringBuffer(BUFF_LEN/16);
			byte[] bBuff = new byte[BUFF_LEN];
			char cPrev = '?';
			byte[] _80byte = new byte[4];
			int _80num = 0;
			int _80len = 0;
			long sleepTime = sleepTimeMax;
			
			LogUser("Entering read/write loop");
			
			// Each pass: an optional TLS upgrade, draining all available input, a second upgrade
			// check, the timeout check, a heartbeat when nothing is queued, sending the queue,
			// then sleeping.
			while (!disconnectionRequested.get())
			{
				int iAvailable;
				int iRead;
				int iToRead;
				
				if (!secured && transformToSecured)
				{
					DoTransformToSecured();
				}
				
				// Reads only as much as available() reports, so the loop does not wait on the
				// socket and can keep sending and checking timers.
				while ((iAvailable = input.available()) > 0)
				{
					LogAdaptive(Integer.toString(iAvailable)+" bytes ready, reading...");
					// Any incoming data disarms the response timeout.
					checkTimeoutOnce = false;

					while (iAvailable > 0)
					{
						if (iAvailable < bBuff.length)
							iToRead = iAvailable;
						else
							iToRead = bBuff.length;
						LogAdaptive("Reading, chunk size "+Integer.toString(iToRead));
						iRead = input.read(bBuff, 0, iToRead);
						LogAdaptive("Chunk read result "+Integer.toString(iRead));
						if (iRead == -1)
							throw new IOException("Can't read");
						iAvailable -= iRead;

						markNetworkActivity();
							
						for (int iSelector = 0; iSelector < iRead; iSelector++)
						{
							char cThis = (char)bBuff[iSelector];
							// A sentence ends only at '\n' right after '>', and the '\n' is
							// dropped; for example, "ab\ncd>\n" yields the single sentence
							// "ab\ncd>".
							if (cThis == CHAR_EOL && cPrev == '>')
							{
								// The next buffer keeps the larger capacity when the last sentence
								// exceeded 128 chars, otherwise 128.
								int iNewOut = (sbBuff.length() > BUFF_LEN/16) ? sbBuff.capacity() : BUFF_LEN/16;
								sBuff = sbBuff.toString();
								LogUser(sBuff);
								_events.ThreadSocketSentence(this, sBuff);
								sbBuff = new StringBuffer(iNewOut);
							}
							else
							{
								// Collect a UTF-8 sequence; bytes that break it are kept as Latin-1
								if (cThis > 127 || _80len > 0)
								{
									// A lead byte sets the expected length (2 to 4); any other
									// byte above 127 breaks at once. Later bytes must match
									// 10xxxxxx. On a break, the bytes collected so far, including
									// the breaking one, are appended as Latin-1. For example, C3
									// A9 decodes to "é", while C3 41 breaks on 0x41 and appends
									// "Ã" then "A".
									boolean breaksSequence;
									int bThis = (int)bBuff[iSelector];
									if (_80len == 0)
									{
										breaksSequence = false;
										if ((bThis & 0xf8) == 0xf0) // 11110nnn
											_80len = 4;
										else if ((bThis & 0xf0) == 0xe0) // 1110nnnn
											_80len = 3;
										else if ((bThis & 0xe0) == 0xc0) // 110nnnnn
											_80len = 2;
										else
											breaksSequence = true;
										_80num = 0;
									}
									else
									{
										breaksSequence = (bThis & 0xc0) != 0x80; // 10nnnnnn
									}
									_80byte[_80num++] = (byte)bThis;
									if (breaksSequence)
									{
										sbBuff.append(new String(_80byte, 0, _80num, "ISO-8859-1"));
										_80len = 0;
									}
									else if (_80num == _80len)
									{
										sbBuff.append(new String(_80byte, 0, _80len, "UTF-8"));
										_80len = 0;
									}
								}
								else
								{
									sbBuff.append(cThis);
								}
							}
							cPrev = cThis;
						}
					}
					
					if (sbBuff.length() > 0)
						LogAdaptive("All incoming data pumped, buffered so far: "+ sbBuff.toString());
					else
						LogAdaptive("All incoming data pumped");
				}

				// A second check lets an upgrade requested while sentences were being handled take
				// effect before this pass's commands are written.
				if (!secured && transformToSecured)
				{
					DoTransformToSecured();
				}
				
				if (checkTimeoutOnce)
				{
					if (SystemClock.elapsedRealtime() > checkTimeoutLimit)
					{
						LogUser("Timeout!");
						SetDisconnectReason(DISCONNECT_REASON_TIMEOUT);
						return;
					}
				}

				// A heartbeat is needed only when nothing is queued, since sending queued commands
				// refreshes the activity time anyway.
				if (commandsToSendCount == 0)
				{
					checkNetworkActivity();
				}
				
				if (commandsToSendCount > 0)
				{
					LogAdaptive("Have some commands to send");
					
					Object[] oCommands;
					// The queue is snapshotted and cleared under the lock, so SendScheduled
					// callers are not blocked during the writes; commands added after this go out
					// on the next pass.
					synchronized (commandsToSend)
					{
						if (commandsToSend.size() == 1)
						{
							Object[] oneObj = new Object[1];
							oneObj[0] = commandsToSend.get(0);
							oCommands = oneObj;
						}
						else
						{
							oCommands = new Object[commandsToSend.size()];
							commandsToSend.copyInto(oCommands);
						}
						commandsToSend.removeAllElements();
						commandsToSendCount = 0;
					}

					LogAdaptive("Commands to send so far: "+Integer.toString(oCommands.length));
					
					for (int ind = 0; ind < oCommands.length; ind++)
					{
						sBuff = (String)oCommands[ind];
						// Each command is followed by a newline, and one flush covers the whole
						// batch.
						byte[] bCommand = sBuff.getBytes(sendAsUtf8 ? "UTF-8" : "ISO-8859-1");
						
						output.write(bCommand, 0, bCommand.length);
						output.write(bufferEol, 0, bufferEol.length);
							
						LogAdaptive("Sent: ["+Integer.toHexString(sBuff.hashCode())+"]");
					}
					markNetworkActivity();
					LogAdaptive("Commands sent");
					output.flush();
					LogAdaptive("Buffer flushed");
					
					// After sending, the sleep drops to 500 ms so replies are read quickly, then
					// grows by 100 ms per pass back to 2500 ms. The wake lock covers that sleep
					// plus 200 ms.
					if (sleepTime > 500)
					{
						sleepTime = 500;
					}
					
					if (wakeLock != null)
					{
						wakeLock.acquire(sleepTime+200);
					}
				}

				// Waits on this object's monitor, so an alarm kick or an interrupt ends the sleep
				// early.
				mySleep(sleepTime);

				if (sleepTime < sleepTimeMax)
				{
					sleepTime += 100;
				}
			}
		}
		catch (Exception by)
		{
			if (wakeLock != null)
			{
				wakeLock.acquire(15000);
			}
			if (!disconnectionRequested.get())
			{
				LogUser("Error: "+by.toString());
				LogUser("Message: "+by.getMessage());
				if (by instanceof javax.net.ssl.SSLHandshakeException)
				{
					SetDisconnectReason(DISCONNECT_REASON_SSL_ERROR);
				}
				else
				{
					SetDisconnectReason(DISCONNECT_REASON_IOERROR);
				}
			}
			else
			{
				LogUser("Exception but disconnection requested");
			}
		}
	}
	
	/**
	 * wait() releases this thread object's monitor, so kickMe can notify while the wait is
	 * pending.
	 */
	private synchronized void guardedWait(long mSek) throws InterruptedException   
	{
		wait(mSek);
    }

	private synchronized void kickMe() {
		notifyAll();
	}
	
	protected void waitSleep(long mSek) throws InterruptedException
	{
		guardedWait(mSek);
	}
	
	/**
	 * Parks until a wall-clock deadline; an interrupt returns silently instead of throwing.
	 */
	protected void concurrentParkSleep(long mSek)
	{
		LogAdaptive("concurrentParkSleep()");
		LockSupport.parkUntil(System.currentTimeMillis()+mSek);	
	}
	
	/**
	 * Sleeps in 100 ms steps until mSek of elapsed realtime, which counts deep sleep, has passed.
	 * A step longer than 200 ms is logged as overdue.
	 */
	protected void fractionalSleep(long mSek, boolean SystemClockSleep) throws InterruptedException
	{
		LogAdaptive("fractionalSleep() systemClock = "+String.valueOf(SystemClockSleep));
		long elapsed = SystemClock.elapsedRealtime();
		long elapsedThreshold = elapsed + mSek;
		long elapsedCurrent;
		while (elapsed < elapsedThreshold)
		{
			if (SystemClockSleep)
				SystemClock.sleep(100);
			else
				Thread.sleep(100);
			elapsedCurrent = SystemClock.elapsedRealtime();
			long elapsedDelta = elapsedCurrent-elapsed;
			if (elapsedDelta > 200)
			{
				LogAdaptive("fractionalSleep overdue: "+String.valueOf(elapsedDelta));
			}
			elapsed = elapsedCurrent;
		}
	}

	/**
	 * Delegates to waitSleep so the alarm kick can cut the sleep short.
	 */
	private void mySleep(long mSek) throws InterruptedException
	{
		waitSleep(mSek);
	}
	
	@Override
	public void run()
	{
		UncaughtExHandler.set(context);

		if (singleRun)
		{
			LogUser("Already started!!!");
			return;
		}
		singleRun = true;
		
		initKicker();
		
		try
		{
			loop();
		}
		catch (Exception e)
		{
			if (wakeLock != null)
			{
				wakeLock.acquire(15000);
			}
			LogUser("Top-level exception: "+e.toString());
			SetDisconnectReason(DISCONNECT_REASON_EXCEPTION);
		}

		releaseKicker();
		
		try
		{
			// The farewell line is sent only while the socket is still open and writable. After it
			// is sent, both directions are shut down, and any failure is ignored.
			if ((output != null) && (sock != null) && sock.isConnected() && !sock.isClosed() && !sock.isOutputShutdown())
			{
				String s = _events.ThreadSocketBeforeDisconnect(this);
				if (s != null && s.length() > 0)
				{
					s += debugSessionMarkCommandString;
					byte[] b = (s + "\n").getBytes("UTF-8");
					output.write(b, 0, b.length);
					output.flush();
					sock.shutdownOutput();
					sock.shutdownInput();
				}
			}
		}
		catch (Exception ey) { }
		
		if (input != null)
		{
			LogAdaptive("Closing input");
			try
			{
				input.close();
			}
			catch (Exception e) { }
		}
		
		if (output != null)
		{
			LogAdaptive("Closing output");
			try
			{
				output.close();
			}
			catch (Exception e) { }
		}
		
		if (sock != null)
		{
			LogAdaptive("Closing connection");
			try
			{
				sock.close();
			}
			catch (Exception e) { }
		}
		
		LogUser("Reporting disconnection");
		// The flag is set before the callback, so isConnected() is already false inside it and
		// ForceDisconnect's polling stops.
		disconnectedOnce = true;
		_events.ThreadSocketDisconnected(this, disconnectReason, this.errorDescription);
	}
	
}
