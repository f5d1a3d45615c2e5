/*
 * Replays a recorded log of AIS and NMEA sentences into a LocationService as if they were arriving
 * live. run opens the log, and an optional .tim file of timestamps, then starts an AisSimThread
 * and posts two tasks to its single looper in order. The first task counts every line and feeds
 * the sentences before the offset through a private parser into a vessel map, which is then merged
 * into the service. The second is a tick that reposts itself and handles one line every 200 ms.
 * pause and resume gate the tick, stopRunning stops it reposting, and stop quits the looper and
 * closes the readers.
 */
package ibc.mobile.aispilot.services;

import android.os.Handler;
import android.os.HandlerThread;

import de.baderjene.aistoolkit.aisparser.AISObserver;
import de.baderjene.aistoolkit.aisparser.AISParser;
import de.baderjene.aistoolkit.aisparser.message.Message;
import de.baderjene.aistoolkit.aisparser.message.Message01;
import de.baderjene.aistoolkit.aisparser.message.Message05;

import ibc.mobile.aispilot.models.AisVesselModel;
import ibc.mobile.aispilot.parsers.NMEA;
import ibc.mobile.aispilot.parsers.NmeaLocationEvent;
import ibc.mobile.aispilot.utils.Constants;
import ibc.mobile.aispilot.utils.MapUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class AisSimulatorManager{
    /**
     * Receives parsed AIS messages and NMEA position events, and is also the target of the
     * own-vessel and vessel-map updates made during the offset pass.
     */
    private LocationService locationListener;
    private Handler handler;
    private Timer simTimer;
    private Runnable runnable;
    private AISParser aisParser;
    private NMEA nmea;
    private AisSimThread hThread;
    /**
     * Set by the counting task, which runs before the first tick because both tasks are posted to
     * the same looper in order.
     */
    private int totalCount = 0;
    /**
     * Number of log lines consumed so far, shared by the counting task and the tick; the tick
     * compares lineCount + 1 with the offset to decide whether a line still belongs to the skipped
     * part.
     */
    private int lineCount = 0;
    private boolean running = false;
    private boolean paused = false;
    private String fileName;
    /**
     * Decided once in the constructor; when true, run opens the .tim reader and both the skip pass
     * and the tick advance it.
     */
    private boolean timeFileExists = false;
    private BufferedReader buffReader = null;
    private BufferedReader timReader = null;
    /**
     * Timestamp parsed from the last .tim line read by the tick; it stays null until the first one
     * is read.
     */
    private Date timDate = null;

    public AisSimulatorManager(LocationService vesselListener, String reconstructedFileName){
        this.locationListener = vesselListener;
        this.fileName = reconstructedFileName;

        // The log name must contain a dot, since lastIndexOf returns -1 otherwise and substring(0,
        // -1) throws; for example /x/trip.nmea gives trip.tim inside Constants.AIS_FOLDER, not
        // beside the log.
        final File file = new File(reconstructedFileName);
        // Optional companion file holding one timestamp per AIS sentence
        final File timFile = new File(Constants.AIS_FOLDER, file.getName().substring(0, file.getName().lastIndexOf(".")) + ".tim");

        if(timFile.exists()){
            timeFileExists = true;
        }
    }

    /**
     * Returns the replayed sentence time when a .tim file supplied one, otherwise the current
     * clock time, so callers always get a non-null Date.
     */
    public Date getTimeDate(){
        if(timDate!=null){
            return timDate;
        }
        else{
            return new Date();
        }
    }

    /**
     * Only clears the flag: a tick that is already queued still runs once and then does not post
     * another.
     */
    public synchronized void stopRunning() {
        running = false;
    }

    /**
     * offset is a 1-based line number: the counting task consumes the lines before it, and line
     * offset is the first one the tick handles; an offset of 0 or 1 skips nothing.
     */
    public void run(final int offset) {
        // This live parser feeds the service directly, while the skip pass uses the thread's own
        // parser so that its messages land in offsetMap.
        aisParser = new AISParser();
        aisParser.register(locationListener);
        nmea = new NMEA();
        nmea.addEventListener(locationListener);

        running = true;

        try {
            final File file = new File(fileName);
            final FileInputStream fIn = new FileInputStream(file);
            buffReader = new BufferedReader(new InputStreamReader(fIn));

            if(timeFileExists){
                final File timFile = new File(Constants.AIS_FOLDER, file.getName().substring(0, file.getName().lastIndexOf(".")) + ".tim");
                final FileInputStream timFIn = new FileInputStream(timFile);
                timReader = new BufferedReader(new InputStreamReader(timFIn));
            }

            hThread = new AisSimThread("SimHandlerThread");
            hThread.start();
            // prepareHandler must come after start, because getLooper waits until the thread has
            // created its looper, and postTask needs mHandler.
            hThread.prepareHandler();

            // Counts the lines of the file and replays the AIS sentences before the offset
            hThread.postTask(new Runnable() {
                @Override
                public void run() {
                    try{
                        // A second, independent reader counts every line of the file, while
                        // buffReader and timReader are advanced in step only for the lines before
                        // the offset.
                        final BufferedReader countReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fileName))));

                        String command;
                        int count = 0;
                        while ((command = countReader.readLine()) != null) {
                            count+=1;
                            if(count<offset){
                                buffReader.readLine();
                                if(timeFileExists){
                                    timReader.readLine();
                                }
                                lineCount=count;
                                // Sentences before the offset are parsed on this thread through
                                // offsetParser, so targets and the own position are already known
                                // when live replay starts.
                                if (command.contains("!AIVDO") || command.contains("!AIVDM")) {
                                    hThread.processPacket(command.replace("\r",""));
                                }
                            }
                        }
                        countReader.close();
                        totalCount = count;
                    }
                    catch(IOException e){
                        e.printStackTrace();
                    }

                    // Runs even when counting failed, and merges whatever the skip pass gathered
                    // into the service's map.
                    locationListener.aisMap.putAll(hThread.getOffsetMap());

                    // The true flag sets this broadcast apart from the per-line broadcasts of the
                    // tick, which pass false.
                    locationListener.broadcastAisFileCounts(totalCount, lineCount, true);
                }
            });

            runnable = new Runnable() {
                @Override
                public void run() {
                    // While paused, the tick keeps rescheduling itself but reads nothing, so
                    // resume continues at the next line.
                    if(!paused) {
                        try {
                            String line = buffReader.readLine();
                            if (line != null) {
                                // After a completed skip pass lineCount is at least offset - 1, so
                                // this test holds for every line the tick actually reads.
                                if (lineCount + 1 >= offset) {
                                    if (line.contains("!AIVDO") || line.contains("!AIVDM")) {
                                        // In this loop the .tim reader advances only on AIS
                                        // sentences, one timestamp per !AIVDO or !AIVDM line; when
                                        // that file runs out, timDate keeps its previous value.
                                        if (timeFileExists) {
                                            final String timmLine = timReader.readLine();
                                            if(timmLine!=null){
                                                timDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timmLine.replace("\r",""));
                                            }
                                        }
                                        aisParser.process(line.replace("\r", ""));
                                    } else if (line.contains("$GPRMC") || line.contains("$GNRMC") || line.contains("$GNGGA") || line.contains("$GPGGA") || line.contains("$GNGLL") || line.contains("$GPGLL") || line.contains("$--ROT")) {
                                        // Only RMC, GGA and GLL sentences from GPS or combined
                                        // receivers, plus ROT sentences, get here; all other lines
                                        // are only counted.
                                        NMEA.GPSPosition position = nmea.parse(line.replace("\r", ""));
                                        nmea.dispatchEvent(new NmeaLocationEvent(position));
                                    }
                                }
                                // Every non-null line is counted, whether it was parsed or not, so
                                // the count stays in step with the line numbers used for the
                                // offset.
                                lineCount += 1;
                                locationListener.broadcastAisFileCounts(totalCount, lineCount, false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // A null line does not end the loop: at end of file the tick keeps polling
                    // every 200 ms until stopRunning or stop is called.
                    if(running) {
                        // Because the task reposts itself from inside, the 200 ms gap is measured
                        // from the end of each tick.
                        hThread.postDelayedTask(this, 200);
                    }
                }
            };

            hThread.postTask(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause(){
        this.paused = true;
    }

    public void resume(){
        this.paused = false;
    }

    public boolean isPaused(){
        return paused;
    }

    /**
     * quit() drops any pending ticks, so replay ends even while running is still true. hThread is
     * kept, since a task already running on it still posts to it, and the readers are closed.
     */
    public void stop(){
        if(hThread != null) {
            hThread.quit();
        }
        try {
            if (buffReader != null) buffReader.close();
            if (timReader != null) timReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Background looper thread for the replay that also observes its own AISParser, so messages
     * from that parser arrive in update and build offsetMap.
     */
    public class AisSimThread extends HandlerThread implements AISObserver {
        private Handler mHandler;
        /**
         * Maps MMSI to vessel model, filled only from sentences before the offset; all writes
         * synchronize on the map itself.
         */
        Map<Integer, AisVesselModel> offsetMap = new HashMap<>();
        AISParser offsetParser = new AISParser();

        public AisSimThread(String name) {
            super(name);
            offsetParser.register(this);
        }

        public void postTask(Runnable task){
            mHandler.post(task);
        }

        public void postDelayedTask(Runnable task, long delay) {
            mHandler.postDelayed(task, delay);
        }

        public void prepareHandler(){
            mHandler = new Handler(getLooper());
        }

        public Map<Integer, AisVesselModel> getOffsetMap(){
            return offsetMap;
        }

        public void processPacket(String packet){
            offsetParser.process(packet);
        }

        @Override
        public void update(Message message) {
            // Types 1, 2 and 3 all carry position reports and are cast to Message01, and type 5
            // carries static and voyage data; every other type is dropped.
            if(message.getType()==1 || message.getType()==2 || message.getType()==3){
                updatePosition((Message01) message);
            } else if(message.getType()==5){
                updateVessel((Message05)message);
            }
        }

        /**
         * Distance and bearing are measured from the service's current own position, so without an
         * own fix dist stays DISTANCE_NOT_AVAILABLE and bear stays -1.
         */
        public void updatePosition(Message01 message) {
            if(message.getMessageType().equals("!AIVDO") || message.getMessageType().equals("!AIVDM")) {
                if (message.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && message.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
                    try {
                        double dist = LocationService.DISTANCE_NOT_AVAILABLE;
                        float bear = -1;
                        if (locationListener.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE && locationListener.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
                            dist = MapUtils.distanceBetween(locationListener.getLatitude(), locationListener.getLongitude(), message.getLatitude(), message.getLongitude());
                            bear = MapUtils.bearingBetween(locationListener.getLatitude(), locationListener.getLongitude(), message.getLatitude(), message.getLongitude());
                        }

                        synchronized(offsetMap){
                            // The division by 1852 metres per nautical mile means distanceBetween
                            // gives metres: 92600 m is 50 NM and the target is kept, while 120000
                            // m is about 64.8 NM and its entry is removed.
                            final double distNauticMiles = dist/1852.0;

                            // Only targets within 60 nautical miles are kept
                            if(distNauticMiles<=60){
                                if (offsetMap.get(message.getSourceMmsi()) == null) {
                                    offsetMap.put(message.getSourceMmsi(), new AisVesselModel());
                                }
                                offsetMap.get(message.getSourceMmsi()).setPositionData(message.getSourceMmsi(), message.getMessageType(), message.getNavigationStatus(), message.getRateOfTurn(), message.getSpeedOverGround(), 0.0, message.getLatitude(), message.getLongitude(), message.getCourseOverGround(), message.getTrueHeading(), message.getTimestamp(), message.getManeuverIndicator(), "", 0, message.getRadioStatus(), dist, bear, locationListener.getSpeed(), locationListener.getBearing());
                            }
                            else{
                                if(offsetMap.get(message.getSourceMmsi())!=null){
                                    offsetMap.remove(message.getSourceMmsi());
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // An !AIVDO sentence is the own ship's report, so its position, course,
                    // heading, speed and rate of turn become the service's own fix; the distance
                    // above was measured from the previous fix.
                    if (message.getMessageType().equals("!AIVDO")) {
                        locationListener.setLatitude(message.getLatitude());
                        locationListener.setLongitude(message.getLongitude());
                        locationListener.setBearing((float) message.getCourseOverGround());
                        locationListener.setHeading(message.getTrueHeading());
                        locationListener.setAccuracy(0);
                        locationListener.setSpeed((float) message.getSpeedOverGround());
                        locationListener.setRot(message.getRateOfTurn());
                        LocationService.setMmsi(message.getSourceMmsi());
                        // The fix is stamped with the device clock, not with the .tim timestamp.
                        locationListener.setDateTime(new Date());

                        // The hemisphere comes from the sign of the new coordinate: a negative
                        // latitude gives SOUTH and a negative longitude gives WEST.
                        if (locationListener.getLatitude() != LocationService.LATITUDE_NOT_AVAILABLE) {
                            String latH = message.getLatitude() < 0 ? "SOUTH" : "NORTH";
                            locationListener.setLatH(latH);
                        } else {
                            locationListener.setLatH("");
                        }

                        if (locationListener.getLongitude() != LocationService.LONGITUDE_NOT_AVAILABLE) {
                            String lonH = message.getLongitude() < 0 ? "WEST" : "EAST";
                            locationListener.setLonH(lonH);
                        } else {
                            locationListener.setLonH("");
                        }
                    }
                }
            }
        }

        /**
         * Static data can arrive before any position, so an empty model is created here and filled
         * in later by updatePosition; the 60 NM filter applies only there.
         */
        public void updateVessel(Message05 message){
            try{
                synchronized(offsetMap){
                    if(offsetMap.get(message.getSourceMmsi())==null){
                        offsetMap.put(message.getSourceMmsi(), new AisVesselModel());
                    }
                    offsetMap.get(message.getSourceMmsi()).setVesselData(message.getSourceMmsi(), message.getAisVersion(), message.getImoNumber(), message.getCallSign(), message.getVesselName(), message.getShipType(), message.getDimensionToBow(), message.getDimensionToPort(), message.getDimensionToStarboard(), message.getDimensionToStern(), message.getPositionFixType(),message.getEtaMonth(), message.getEtaDay(), message.getEtaHour(), message.getEtaMinute(), message.getDraught(), message.getDestination(), message.isTerminalReady() ? 1 : 0);
                }

                // Dimensions are copied to the service only for the own ship, in the order bow,
                // port, starboard, stern.
                if (LocationService.getMmsi() == message.getSourceMmsi()){
                    double[] shipDimensions = new double[4];
                    shipDimensions[0] = message.getDimensionToBow();
                    shipDimensions[1] = message.getDimensionToPort();
                    shipDimensions[2]= message.getDimensionToStarboard();
                    shipDimensions[3] = message.getDimensionToStern();

                    locationListener.setDimensions(shipDimensions);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }
}
