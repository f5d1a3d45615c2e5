package ibc.mobile.aispilot.services;

import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import de.baderjene.aistoolkit.aisparser.AISParser;

import ibc.mobile.aispilot.database.IbcProvider;
import ibc.mobile.aispilot.parsers.NMEA;
import ibc.mobile.aispilot.parsers.NmeaLocationEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sets up and manages a TCP connection to an AIS/NMEA server. It has a
 * thread for connecting to the server and a thread that reads the
 * incoming sentences once connected.
 */
public class WifiAISManager{

	// Member fields
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	private volatile Thread vConnectThread;
	private volatile Thread vConnectedThread;
	private String currAddress;
	private LocationService wfAISServiceListener;
	/**
	 * Static, so all instances share these; each line cut overwrites both.
	 */
	private static String packet;
	private static String fragment;
	private boolean running = false;

	private Handler logHandler;
	private HandlerThread logThread;

	/**
	 * Constructor. Marks the manager as running.
	 */
	public WifiAISManager() {
		// The reading loop runs only while this is true; stopRunning clears it.
		running = true;
	}

	public void setLocationListener(LocationService listener){
		this.wfAISServiceListener = listener;
	}

	public LocationService getLocationListener(){
		return this.wfAISServiceListener;
	}

	/**
	 * Start the ConnectThread to initiate a connection to a server.
	 * address The server address
	 * port    The server port
	 */
	public synchronized void connect(String address, Integer port) {
		this.currAddress = address;

		// Cancel any thread attempting to make a connection
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;}

		// Start the thread to connect with the given server
		mConnectThread = new ConnectThread(address, port);
		mConnectThread.start();

		// Each connect starts a new log thread, so database inserts never block reading; the one
		// of an earlier connect is ended first.
		if (logThread != null) logThread.quit();
		logThread = new HandlerThread("logThread");
		logThread.start();
		logHandler = new Handler(logThread.getLooper());
	}

	/**
	 * Start the ConnectedThread to begin managing a socket connection
	 * socket  The Socket on which the connection was made
	 */
	public synchronized void manageConnectedSocket(Socket socket) {
		// Cancel any thread currently managing a connection
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
	}

	/**
	 * Stop all threads
	 */
	public synchronized void stop() {

        // Nulling mConnectThread also ends the reading loop, which breaks when that field is null.
        // Closing the connected socket is what wakes a read that is waiting for data.
        if (mConnectedThread != null) {mConnectedThread.interrupt(); mConnectedThread = null;}
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread.interrupt(); mConnectThread = null;}
		if (logThread != null){
			logThread.quit();
		}

	}


	public synchronized void stopRunning(){
		running = false;
	}




	private class ConnectThread extends Thread {
		private Socket mmSocket;
		private String serverAddr;
		private Integer serverPort;
		/**
		 * Retries rerun run() on this same object, so the count persists; past 100 a failure only
		 * logs.
		 */
		private int reconns = 0;

		public ConnectThread(String sName, Integer sPort) {

			try {this.serverPort = sPort; this.serverAddr = sName;}
			catch (Exception e) {e.printStackTrace();}
		}

		public void run() {

			try{
				// Connect to server (blocking)
				mmSocket = new Socket(serverAddr, serverPort);
			} catch (IOException e) {
				try{
					if (reconns<100){
						final Timer reconnTimer = new Timer();
						// Retries after 2000 ms on the timer's own thread, using whatever
						// mConnectThread is then, and then cancels the timer; once stop() nulls
						// it, the NullPointerException cancels the timer.
						reconnTimer.schedule(new TimerTask(){
							@Override
							public void run() {
								try {
									mConnectThread.run();
									reconnTimer.cancel();
								}
								catch (NullPointerException e){
									reconnTimer.cancel();
								}
							}
						}, 2000);
						reconns = reconns + 1;
					}

					Log.i("AISCONNECT", "INTENTANDO RECONECTAR");
				}
                catch (Exception e1) {

                }
				return;
			}

			// Start the connected thread
			manageConnectedSocket(mmSocket);

		}

		public void cancel() {
			try {
				if (mmSocket != null) {try {mmSocket.close();} catch (Exception e2){} mmSocket = null;}
			} catch (Exception e) { }
		}
	}

	private class ConnectedThread extends Thread {

		private Socket mmSocket;
		private InputStream mmInStream;
		private OutputStream mmOutStream;

		public ConnectedThread(Socket socket) {

            if (mmInStream != null) {try {mmInStream.close();} catch (Exception e2) {} mmInStream = null;}
            if (mmOutStream != null) {try {mmOutStream.close();} catch (Exception e2){} mmOutStream = null;}
            if (mmSocket != null) {try {mmSocket.close();} catch (Exception e2){} mmSocket = null;}

			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			// Get the socket input and output streams
			try {
				tmpIn = mmSocket.getInputStream();
				tmpOut = mmSocket.getOutputStream();
			} catch (IOException e) { }

			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			int bytes = 0;
			// Keep listening to the InputStream while connected
			int lostCountPcket = 0;

			// Each reader keeps its own parser: the reader that reconnects ends after starting the next one.
			AISParser aisParser = new AISParser();
			aisParser.register(wfAISServiceListener); //Oyente antiguo
			NMEA nmeaParser = new NMEA();
			nmeaParser.addEventListener(wfAISServiceListener); //Oyente nuevo

			//Extra para recoger los paquetes por RMCs ya que se pueden recibir fragmentados TCP
			StringBuilder mySeq = new StringBuilder();

			while (running) {

				if(mConnectThread == null)
					break;

				try {
					// Read from the InputStream
					bytes = mmInStream.read(buffer);
					// End of stream counts as a lost read, like any I/O error.
					if (bytes == -1){throw new IOException("Server side socket disconnected");}

				} catch (IOException e) {
					bytes = 0;

					// Not reset after a good read: the sixth failure over the whole connection
					// reconnects, not six in a row.
					lostCountPcket++;

					Log.i("WIFI CONNECTION", "CONNECTION LOST" + Integer.toString(lostCountPcket));

					if (lostCountPcket > 5){
						cancel();
						if (mConnectThread != null){
							// The reconnect runs on this reading thread and may start a new
							// ConnectedThread before this loop breaks.
							mConnectThread.run();
						}
						break;
					}
				}

				if (bytes > 0) {
					String packetReceived = new String(buffer, 0, bytes);

					// mySeq keeps the text after the last newline, since one TCP read may end
					// mid-sentence or hold several.
					mySeq.append(packetReceived);

					while (mySeq.indexOf("\n") != -1){

						int firstPcktEnd = mySeq.indexOf("\n");

						// Example: mySeq "A\r\nB" gives packet "A\r" and keeps "B"; the \r is
						// stripped at each use.
						packet = mySeq.toString().substring(0, firstPcktEnd);
						fragment = mySeq.toString().substring(firstPcktEnd + 1);
						mySeq.setLength(0);
						mySeq.append(fragment);

						// An exception in one sentence is printed and reading goes on with the
						// next.
						try {
							System.out.println("PACKET: " + packet.replace("\r",""));

							// Copied because packet is static and is replaced before the posted
							// insert runs.
							final String loggedPacket = packet;
							logHandler.post(new Runnable() {
								@Override
								public void run() {
									//DB inserting plus
									ContentValues updateValues = new ContentValues();
									updateValues.put("message", loggedPacket.replace("\r", ""));
									updateValues.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

									if (LocationService.getMmsi() != LocationService.MMSI_NO_DISPONIBLE.intValue())
										updateValues.put("mmsi", Integer.valueOf(LocationService.getMmsi()));
									if (wfAISServiceListener.getVesselName()!= LocationService.VESSELNAME_NOT_AVAILABLE)
										updateValues.put("vessel_name", wfAISServiceListener.getVesselName());

									wfAISServiceListener.getContentResolver().insert(IbcProvider.AISRAW_URI, updateValues);
								}
							});

							// AIS sentences go to AISParser, position and rate-of-turn sentences
							// to NMEA; others are only logged.
							if (packet.contains("!AIVDO") || packet.contains("!AIVDM")) {
								aisParser.process(packet.replace("\r", ""));
							} else if (packet.contains("$GPRMC") || packet.contains("$GNRMC") ||
									packet.contains("$GNGGA") || packet.contains("$GPGGA") ||
									packet.contains("$GNGLL") || packet.contains("$GPGLL") ||
									packet.contains("$--ROT")) {

								NmeaLocationEvent nmeaLocationEvent = new NmeaLocationEvent(nmeaParser.parse(packet.replace("\r", "")));
								nmeaParser.dispatchEvent(nmeaLocationEvent);
							}
						}catch (Exception e){e.printStackTrace();}

					}
				}
			}
			aisParser.unregister(wfAISServiceListener);
			aisParser = null;
			nmeaParser.removeEventListener(wfAISServiceListener);
		}


		/**
		 * Write to the connected OutStream.
		 * buffer  The bytes to write
		 */
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);

			} catch (IOException e) { }
		}

		/**
		 * Closing the streams and socket makes a read blocked in run() end with an IOException.
		 */
		public void cancel() {
			try {
				if (mmInStream != null) {try {mmInStream.close();} catch (Exception e2){} mmInStream = null;}
				if (mmOutStream != null) {try {mmOutStream.close();} catch (Exception e2){} mmOutStream = null;}
				if (mmSocket != null) {try {mmSocket.close();} catch (Exception e2){} mmSocket = null;}
			} catch (Exception e) { }
		}
	}
}
