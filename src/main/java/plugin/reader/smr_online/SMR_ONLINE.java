/*
 * Reads periodic samples from a CLSCHNative connection and turns them into DataPoint objects for a
 * consumer queue. getDataStreams, through initClsch, opens the connection, loads signals for the
 * configured rule set and caches the stream names; setSelectedStreams maps each chosen stream into
 * that cache. open then blocks in a loop that sleeps to the next interval boundary, samples,
 * builds a DataPoint and queues it until close sets the stop flag. Positive values from the
 * SignalConsumer callback are handed to the connection before each sample, and a per-interval
 * timing map is logged every five minutes.
 */
package plugin.reader.smr_online;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.nativesystem.CLSCHNative;
import oracle.cha.impl.nativesystem.SampleRecord;
import oracle.cha.target.DetailStore;
import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cha.util.CrossbarSwitchException;
import oracle.cha.util.SignalConfigurator;
import oracle.cha.util.SignalConsumer;
import oracle.cha.util.SignalCrossbarSwitch;

public class SMR_ONLINE extends OnlineDataReader implements SignalConsumer, Serializable {

    // Constants
    private static final Logger LOG = Logger.getLogger(SMR_ONLINE.class.getPackage().getName());
    private static final String DESCRIPTION = "Shared File Online Reader";
    private static final String DATA_DESCRIPTION = "Database Wait Events";
    private static final Integer MSEC_PER_SEC = 1000;
    private static final Integer DEFAULT_SAMPLE_SEC = 10;
    private static final Integer SLEEP_MAX_MSEC = 1000;
    private static final Double DEFAULT_MISSING_VALUE = -9999.0;
    private static final String HOSTNAME = "HOSTNAME";
    private static final String INSTANCE = "INSTANCE";
    private static final String DATABASE = "DATABASE";
    private static final String SAMPLE_SEC = "SAMPLE_SEC";
    private static final String RULE_SET = "RULE_SET";
    private static final String MISSING = "MISSING_VALUE";
    private static final Integer INVALID_RULE_SET = 0;
    private static final Integer DEFAULT_RULE_SET = INVALID_RULE_SET;
    /**
     * Length of one statistics period; statsCharmap holds one character per sample interval within
     * it, for example 30 slots at a 10-second interval.
     */
    private static final int STAT_UPDATE_MSEC = 300000; // 5 mins
    /**
     * A sample counts as on time only if it finishes less than this long after the boundary it was
     * scheduled for.
     */
    private static final int ON_TIME_LIMIT_MSEC = 1000; // 1sec
    // Stat Chars
    private static final char STAT_CHAR_UNUSED = '-';
    private static final char STAT_CHAR_ON_TIME = '.';
    private static final char STAT_CHAR_DELAYED = '+';
    private static final char STAT_CHAR_LOST = '*';
    private static final char STAT_CHAR_EXCEPTION = '#';
    // Internal Variables
    private transient CLSCHNative clsch = null; // CLSCH object for sampling
    private transient String hostname = "";
    private transient String instance = "";
    private transient String database = "";
    private transient Double missingValue = DEFAULT_MISSING_VALUE;
    /**
     * Rule set whose signals are currently loaded into clsch. It starts at INVALID_RULE_SET, so
     * initClsch treats any other configured value as a change.
     */
    private transient int currRuleSet = INVALID_RULE_SET;
    private transient int osRuleSet = INVALID_RULE_SET; // rule set used for sampler used for signal registration
    private transient volatile boolean connOpenFlag = false;
    private transient volatile boolean stopReadFlag = false;
    /**
     * Entry j holds the index in dataStreams of the j-th selected stream, and createDataPoint
     * writes value j from that stream.
     */
    private transient volatile AtomicIntegerArray selectedStreamMap = null; // 1-dim array
    // User selectable Configuration Parameters
    private transient volatile Configuration theConfig = null;
    // Available streams
    private transient volatile ArrayList<DataStream> dataStreams = new ArrayList<DataStream>();
    private transient SignalCrossbarSwitch crossbarSwitch = null;
    /**
     * Holds the latest value for each registered external signal. Each starts from a default and
     * is overwritten by signalValueChanged; all are pushed into clsch before every sample.
     */
    private transient Map<String, Double> externalMetrics = new HashMap<String, Double>();
    private transient char[] statsCharmap;
    private transient int sampleMSec;
    /**
     * The interval number, from intervalForTime, current at the previous statistics update; the
     * next sample is expected to close that interval.
     */
    private transient int expectedInterval;
    /**
     * The end of the first statistics period after open. Interval numbers keep counting from it
     * through later periods, and updateStatsmap wraps them into the map.
     */
    private transient long statEndTimestamp;
    private transient long statStartTimestamp;

    /**
     * Entries are added in this order, which is the order of the positional lists exchanged
     * through getConfigs and setConfigs. The CHAMgmtdbUtil instance is only constructed; if that
     * fails, the failure is logged and the reader is still built.
     */
    public SMR_ONLINE() {
        theConfig = new Configuration();
        theConfig.add(HOSTNAME, String.class, "");
        theConfig.add(INSTANCE, String.class, "");
        theConfig.add(DATABASE, String.class, "");
        theConfig.add(SAMPLE_SEC, Integer.class, DEFAULT_SAMPLE_SEC);
        theConfig.add(RULE_SET, Integer.class, DEFAULT_RULE_SET);
        theConfig.add(MISSING, Double.class, DEFAULT_MISSING_VALUE);
        try {
            new CHAMgmtdbUtil();
        } catch (Exception e) {
            String mesg = String.format(
                    "MGMTDB utility initialization failed " + "with:%n%s%n", e.toString());

            LOG.log(Level.SEVERE, mesg);
        }
    }

    public String getHostname() {
        return (String) theConfig.getObject(HOSTNAME);
    }

    public void setHostname(String hostname) throws Exception {
        theConfig.setObject(HOSTNAME, hostname);
    }

    public String getInstance() {
        return (String) theConfig.getObject(INSTANCE);
    }

    public void setInstance(String instance) throws Exception {
        theConfig.setObject(INSTANCE, instance);
    }

    public String getDBName() {
        return (String) theConfig.getObject(DATABASE);
    }

    public void setDBName(String dbname) throws Exception {
        theConfig.setObject(DATABASE, dbname);
    }

    public Integer getSampleSec() {
        return (Integer) theConfig.getObject(SAMPLE_SEC);
    }

    public void setSampleSec(Integer sampleSec) throws Exception {
        // Values below 1 are raised to 1, so sampleMSec is at least 1000 and is never a zero
        // divisor in the interval arithmetic.
        sampleSec = sampleSec < 1 ? 1 : sampleSec;
        theConfig.setObject(SAMPLE_SEC, sampleSec);
    }

    public Integer getRuleSet() {
        return (Integer) theConfig.getObject(RULE_SET);
    }

    public void setRuleSet(Integer ruleSet) throws Exception {
        // A value set here is at least 1 and so differs from INVALID_RULE_SET, which lets
        // initClsch load signals for it; the unset default stays at 0.
        ruleSet = ruleSet < 1 ? 1 : ruleSet;
        theConfig.setObject(RULE_SET, ruleSet);
    }

    public Double getMissingValue() {
        return (Double) theConfig.getObject(MISSING);
    }

    public void setMissingValue(Double missingValue) throws Exception {
        theConfig.setObject(MISSING, missingValue);
    }

    @Override
    public ArrayList<String> getConfigNames() {
        return theConfig.getNames();
    }

    @Override
    public ArrayList<Class<?>> getConfigTypes() {
        return theConfig.getTypes();
    }

    @Override
    public ArrayList<Object> getConfigs() {
        return theConfig.getConfigs();
    }

    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {
        try {
            theConfig.setConfigs(configs);
        } catch (Exception e) {
            String mesg = String.format(
                    "Failed to set config. Exception '%s'", e.toString());

            LOG.log(Level.SEVERE, mesg);
            throw new PluginConfigurationException(this, "Failed to set config.", e);
        }
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getDataDescription() throws ReaderException {
        return DATA_DESCRIPTION;
    }

    @Override
    public ArrayList<DataStream> getDataStreams() throws ReaderException {
        // update clsch connection parameters as needed
        initClsch();

        // The list is built once, while empty, from the rule set loaded at that time. Later calls
        // return the cached list, even after initClsch has loaded another rule set.
        if (dataStreams.isEmpty()) {

            // get list of available streams using user-specified signal set
            ArrayList<String> streamList = getStreamListFromClsch();

            for (String streamName : streamList) {
                // create a single data stream objects
                DataStream dStream = new DataStream();
                dStream.setName(streamName);
                dStream.setDescription(streamName);
                dStream.setDataType(Double.class);
                dataStreams.add(dStream);
            }
            dataStreams.trimToSize();
        }
        return dataStreams;
    }

    @Override
    public void setSelectedStreams(ArrayList<DataStream> selectedStreamsIn) throws ReaderException {
        // The map is sized from the input list. streams.indexOf matches each entry by DataStream
        // equality against the cached list.
        selectedStreamMap = new AtomicIntegerArray(selectedStreamsIn.size());

        // get the data stream object from the persistent list
        ArrayList<DataStream> streams = getDataStreams();

        for (int i = 0; i < selectedStreamsIn.size(); i++) {
            selectedStreamMap.set(i, streams.indexOf(selectedStreamsIn.get(i)));
        }
        super.setSelectedStreams(selectedStreamsIn);
    }

    /**
     * This blocks the calling thread until close is called from elsewhere. Sampling uses clsch and
     * selectedStreamMap, so getDataStreams and setSelectedStreams are expected to have run first.
     */
    @Override
    public void open(BlockingQueue<DataPoint> queue) throws ReaderException {
        boolean firstSample = true;
        sampleMSec = getSampleSec() * MSEC_PER_SEC;
        missingValue = this.getMissingValue();
        hostname = getHostname();
        instance = getInstance();
        database = getDBName();
        // External signals are registered against the rule set loaded in clsch, captured once for
        // this run.
        osRuleSet = currRuleSet;

        registerAsSignalConsumer();
        connOpenFlag = true;
        stopReadFlag = false;
        // There is one slot per interval in a five-minute period, for example 300000 / 10000 = 30;
        // for intervals longer than five minutes the map keeps a single slot.
        statsCharmap = new char[Math.max(1, STAT_UPDATE_MSEC / sampleMSec)];
        initStats();
        LOG.log(Level.INFO, String.format(
                "Start monitoring db '%s' inst '%s' on host '%s'",
                database, instance, hostname));

        while (!stopReadFlag) {
            try {
                // The returned timestamp is the aligned boundary, not the actual wake time, so
                // data points carry regularly spaced times.
                long timestamp = sleepSampleInterval();

                // Read data samples
                if (!stopReadFlag) {
                    SampleRecord sample = sampleSMR(timestamp);
                    computeStats(false);
                    firstSample = false;

                    // Create datapoint
                    DataPoint dataPt = createDataPoint(timestamp, sample);

                    // Push into queue
                    queue.put(dataPt);
                    LOG.log(Level.FINER,
                            "Sample loop: Sample ok.");
                } else {
                    break;
                }
            } catch (Exception e) {
                // Failures while sampling, building or queuing are recorded as an exception slot
                // and the loop goes on; only stopReadFlag ends it.
                computeStats(true);

                // An exception on the first sample is only logged as skipped.
                if (firstSample) {
                    LOG.log(Level.INFO,
                            "Sample loop: First sample skipped.");
                    firstSample = false;
                } else {
                    LOG.log(Level.SEVERE,
                            String.format("Sample loop: Got exception '%s'",
                                    e.toString()));
                    LOG.log(Level.SEVERE, "Exception ignored.");
                }
            }
        }
        LOG.log(Level.INFO, String.format(
                "Stop monitoring db '%s' inst '%s' on host '%s'",
                database, instance, hostname));
        printStatsmap();
        // Cleanup
        connOpenFlag = false;
        stopReadFlag = false;
        deRegisterAsSignalConsumer();
    }

    private void registerAsSignalConsumer() {
        crossbarSwitch = SignalCrossbarSwitch.getSwitch();
        // Each signal starts from 1.0 unless a value for it is already stored.
        registerSignal("num_cpus", 1.0);
        registerSignal("num_pcpus", 1.0);
        registerSignal("physmem_available", 1.0);
    }

    private void registerSignal(String signalName, double defaultValue) {
        try {
            if (!externalMetrics.containsKey(signalName)) {
                externalMetrics.put(signalName, defaultValue);
            }
            // Failures are caught per signal, so one failed signal does not stop the others from
            // registering.
            clsch.setExternalMetric(signalName, externalMetrics.get(signalName));
            crossbarSwitch.registerConsumer(this, signalName, osRuleSet);
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to register signal " + signalName, ex);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to set value for " + signalName, ex);
        }
    }

    private void deRegisterAsSignalConsumer() {
        if (crossbarSwitch != null) {
            try {
                crossbarSwitch.deRegisterConsumer(this);
            } catch (CrossbarSwitchException ex) {
                LOG.log(Level.SEVERE, "Failed to deregister consumer", ex);
            }
            crossbarSwitch = null;
            externalMetrics.clear();
        }
    }

    @Override
    public boolean isOpen() {
        return (connOpenFlag);
    }

    @Override
    public void close() throws ReaderException {
        // This only asks the loop in open to stop. open notices within about one second, because
        // sleepSampleInterval wakes at least that often.
        if (connOpenFlag) {
            stopReadFlag = true;
        }
    }

    private void initClsch() throws ReaderException {
        SignalConfigurator config = new SignalConfigurator();

        try {
            // initialize CLSCH connection if necessary
            if (clsch == null) {
                // The field is assigned only after initDbContext succeeds, so a failed setup
                // leaves clsch null and the next call tries again.
                CLSCHNative newClsch = new CLSCHNative();
                newClsch.initDbContext();
                clsch = newClsch;
                theConfig.resetHasChanged();
            }
            // The Integer from getRuleSet is unboxed for this comparison. Signals are cleared and
            // reloaded only when the configured set differs from the one loaded.
            if (getRuleSet() != currRuleSet) {
                clsch.clearSignals();
                config.readSignals(clsch, getRuleSet());
                currRuleSet = getRuleSet();
                theConfig.resetHasChanged();
            }
        } catch (Exception e) {
            String mesg = String.format(
                    "Failed to initialize clsch. Exception '%s'", e.toString());

            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, "Failed to initialize clsch.", e);
        }
    }

    private void exitClsch() throws Exception {
        // close the CLSCH connection
        if (clsch != null) {
            clsch.exitDbContext();
            clsch = null;
            dataStreams = null;
        }
    }

    private ArrayList<String> getStreamListFromClsch() throws ReaderException {
        // get the list of available database wait events

        hostname = (String) theConfig.getObject(HOSTNAME);
        instance = (String) theConfig.getObject(INSTANCE);
        try {
            return clsch.getDbStreamList(hostname, instance);
        } catch (Exception e) {
            String mesg = String.format(
                    "Failed to get stream list from clsch. Exception '%s'",
                    e.toString());

            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this,
                    "Failed to get stream list from clsch.", e);
        }
    }

    private long sleepSampleInterval() {
        // Sleep until the next time that is divisible by the sample interval
        long now = System.currentTimeMillis();
        // For example, with sampleMSec 10000 and now 123456, next is 12 * 10000 + 10000 = 130000.
        // The 6544 ms wait is taken in pieces of at most 1000 ms, so stopReadFlag is checked every
        // second.
        long next = now / sampleMSec * sampleMSec + sampleMSec;
        long sleeptime = next - now;
        while (!stopReadFlag && sleeptime > 0) {
            // Split long wait times into smaller intervals
            sleeptime = (sleeptime > SLEEP_MAX_MSEC) ? SLEEP_MAX_MSEC : sleeptime;
            try {
                // An interrupt ends only one piece of the wait; the remaining time is recomputed
                // from the clock.
                Thread.sleep(sleeptime);
            } catch (InterruptedException e) {
                // Do nothing
            }
            now = System.currentTimeMillis();
            sleeptime = next - now;
        }

        // Return value is the time that the thread should have woken up.
        return (next);
    }

    private SampleRecord sampleSMR(long timestamp) throws ReaderException, Exception {
        long start = System.currentTimeMillis();

        // Stored values are pushed before each sample, so a value received by signalValueChanged
        // takes effect at the next sample.
        for (String signal : externalMetrics.keySet()) {
            clsch.setExternalMetric(signal, externalMetrics.get(signal));
        }
        SampleRecord aSample = clsch.getDbSample(hostname, instance);
        LOG.log(Level.FINEST, String.format("DB sampling took %d msec.",
                (System.currentTimeMillis() - start)));
        return aSample;
    }

    private DataPoint createDataPoint(long timestamp, SampleRecord sample)
            throws ReaderException {
        // store the timestamp and the stream values in DataPoint obj

        ArrayList<DataStream> allStreams = getDataStreams();
        DataPoint dataPt = new DataPoint(selectedStreamMap.length());

        Map<String, Double> signals = sample.getFTESignals();
        Map<String, Double> statistics = sample.getStatistics();

        dataPt.setTime(timestamp);

        // Each selected stream is looked up first among the FTE signals, then among the
        // statistics. If it is absent from both, or negative, missingValue is stored; for example,
        // -3.0 becomes -9999.0 under the default.
        for (int j = 0; j < selectedStreamMap.length(); j++) {
            DataStream aStream = allStreams.get(selectedStreamMap.get(j));
            Double aValue = signals.get(aStream.getName());
            if (aValue == null) {
                // Did not find it in FTE Signals, check if it is a statistic
                aValue = statistics.get(aStream.getName());
                if (aValue == null) {
                    aValue = missingValue;
                }
            }
            // Negative values are treated as missing
            if (aValue < 0) {
                aValue = missingValue;
            }
            dataPt.setVal(aValue, j);
        }
        DetailStore detailStore = dataPt.getDetailStore();
        detailStore.addDetails(sample.getDetails());
        return (dataPt);
    }

    /**
     * Callback from the crossbar switch. Only Double values greater than zero replace the stored
     * value; anything else is only logged.
     */
    public void signalValueChanged(String signal, int config, Object value) {
        LOG.log(Level.FINE, String.format("Signal changed via callback %s=%s",
                signal, value));
        if (value != null && value instanceof Double) {
            Double dVal = (Double) value;
            if (dVal > 0) {
                try {
                    externalMetrics.put(signal, dVal);
                } catch (Exception ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public void masterFailed(String signal, int config) {
        // Not used
    }

    private void initStats() {
        long now = System.currentTimeMillis();
        cleanStatsmap();
        // Current stats period ends at the next 5 minute boundary
        statEndTimestamp = nextEndTime(now);
        statStartTimestamp = statEndTimestamp - STAT_UPDATE_MSEC;
        // Intervals are numbered 1 to statsCharmap.length within the period and keep counting past
        // its end. With 10000 ms and 30 slots, times from end - 10000 to end - 1 give 30, end -
        // 10001 gives 29, and end itself gives 31.
        expectedInterval = intervalForTime(now);
    }

    private void computeStats(boolean wasException) {
        long now = System.currentTimeMillis();
        long expectedTime = endTimeForInterval(expectedInterval);
        // Sampling runs just after a boundary, so the clock is already in the next interval, and
        // subtracting one gives the interval the sample closes. For example, a sample due at the
        // end of interval 5 runs in interval 6, so current is 5.
        int currentInterval = intervalForTime(now) - 1;
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, String.format("STATS: Expected interval=%d", expectedInterval));
            LOG.log(Level.FINE, String.format("STATS:  Current interval=%d", currentInterval));
            LOG.log(Level.FINE, String.format("STATS: Expected time=%d", expectedTime));
            LOG.log(Level.FINE, String.format("STATS:  Current time=%d", now));
        }
        // Intervals between expected and current got no sample; for example, expected 5 and
        // current 7 marks 5 and 6 as lost.
        if (expectedInterval < currentInterval) {
            for (int i = expectedInterval; i < currentInterval; i++) {
                updateStatsmap(STAT_CHAR_LOST, i);
            }
        }
        if (wasException) {
            updateStatsmap(STAT_CHAR_EXCEPTION, currentInterval);
        } else if (now < expectedTime + ON_TIME_LIMIT_MSEC) {
            updateStatsmap(STAT_CHAR_ON_TIME, currentInterval);
        } else {
            updateStatsmap(STAT_CHAR_DELAYED, currentInterval);
        }
        expectedInterval = intervalForTime(now);
    }

    private long nextEndTime(long now) {
        return (now / STAT_UPDATE_MSEC) * STAT_UPDATE_MSEC + STAT_UPDATE_MSEC;
    }

    private int intervalForTime(long now) {
        if (now >= statEndTimestamp) {
            return statsCharmap.length + 1 + (int) ((now - statEndTimestamp) / sampleMSec);

        } else {
            return statsCharmap.length - (int) (statEndTimestamp - now - 1) / sampleMSec;
        }
    }

    private long endTimeForInterval(int interval) {
        // For example, with end E, 30 slots and 10000 ms, interval 30 ends at E and interval 29 at
        // E - 10000.
        return statEndTimestamp - sampleMSec * (statsCharmap.length - interval);
    }

    private void cleanStatsmap() {
        for (int idx = 0; idx < statsCharmap.length; idx++) {
            statsCharmap[idx] = STAT_CHAR_UNUSED;
        }
    }

    private void printStatsmap() {
        StringBuilder s = new StringBuilder();
        // Slots are grouped per minute under a minute label; at 10000 ms that gives 6 per group,
        // as in " 0......". The result is at least 1, so intervals longer than a minute still
        // print.
        int samplesPerMin = Math.max(1, 60000 / sampleMSec);

        for (int idx = 0; idx < statsCharmap.length; idx++) {
            if (idx % samplesPerMin == 0) {
                s.append(' ').append(idx / samplesPerMin);
            }
            s.append(statsCharmap[idx]);
        }
        LOG.log(Level.INFO, String.format(
                "STATS: Interval start: %s Instance: %s:%s", new Date(statStartTimestamp),
                instance, s));
    }

    private void updateStatsmap(char ch, int interval) {
        // Interval numbers are 1-based, so numbers below 1 are dropped.
        int idx = interval - 1;

        if (idx >= 0) {
            // A nonzero slot index that is a multiple of the map length marks a new five-minute
            // period. The finished map is logged and cleared and the start time moves on; with 30
            // slots, for example, interval 31 flushes the map and writes slot 0.
            if (idx != 0 && (idx % statsCharmap.length == 0)) {
                printStatsmap();
                cleanStatsmap();
                statStartTimestamp += STAT_UPDATE_MSEC;
            }
            statsCharmap[idx % statsCharmap.length] = ch;
        }
    }
}
