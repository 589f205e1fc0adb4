package plugin.reader.crfmi_online;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.core.daccess.ReaderException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.cha.impl.nativesystem.CRFMINative;
import oracle.cha.impl.nativesystem.SampleRecord;
import oracle.cha.target.DetailStore;
import oracle.cha.util.CHAMgmtdbUtil;
import oracle.cha.util.CHAUtil;
import oracle.cha.util.CrossbarMasterExistsException;
import oracle.cha.util.CrossbarSwitchException;
import oracle.cha.util.SignalConfigurator;
import oracle.cha.util.SignalConsumer;
import oracle.cha.util.SignalCrossbarSwitch;
import oracle.cha.util.SignalSource;

import plugin.reader.smr_online.Configuration;

/**
 * Online reader for OS metrics sampled through the CRFMI API. One reader
 * instance per rule set acts as master and shares its samples with the
 * other (light weight) readers via the signal crossbar.
 */
public class CRFMI_ONLINE extends OnlineDataReader implements SignalSource, SignalConsumer, Serializable {

    // Constants
    private final static Logger LOG =
            Logger.getLogger(CRFMI_ONLINE.class.getPackage().getName());

    // descriptions
    private final static String DESCRIPTION = "CRFMI API Online Reader";
    private final static String DATA_DESCRIPTION = "OS metrics";
    private static final int MSEC_PER_SEC = 1000;
    private static final int RECOVER_TIMEOUT_MSEC = 2000;
    private static final int DEFAULT_SAMPLE_SEC = 10;
    private static final int STAT_UPDATE_MSEC = 300000;
    private static final int ON_TIME_LIMIT_MSEC = 1000;
    private static final char STAT_CHAR_UNUSED = '-';
    private static final char STAT_CHAR_ON_TIME = '.';
    private static final char STAT_CHAR_DELAYED = '+';
    private static final char STAT_CHAR_LOST = '*';
    private static final char STAT_CHAR_EXCEPTION = '#';
    private static final int INVALID_RULE_SET = 0;
    private static final int DEFAULT_RULE_SET = 0;
    private static final int SLEEP_MAX_MSEC = MSEC_PER_SEC;
    private static final int OSYSMOND_INTERVAL_MSEC = 5000;
    private static final int DATASTREAM_SLEEP_MSEC = MSEC_PER_SEC;
    private static final int DATASTREAM_WAIT_SEC = 60;
    private static final int READER_TEST_OFF = 0;
    private static final int READER_TEST_DEREGISTER = 1;

    // Default values
    private final static Double DEFAULT_MISSING_VALUE = -9999.0;

    // CONFIG names
    private final static String HOSTNAME = "HOSTNAME";
    private final static String SAMPLE_SEC = "SAMPLE_SEC";
    private final static String RULE_SET = "RULE_SET";
    private final static String MISSING = "MISSING_VALUE";

    private final static String CRFMI_MASTER_SIGNAL_NAME = "CRFMIMaster-Signals";
    private final static String CRFMI_MASTER_STREAM_NAME = "CRFMIMaster-Streams";

    // Instance variables

    private transient CRFMINative crfmi = null;

    private transient String hostname = "";

    /**
     * Missing value when the specified stream does not have
     * a value for a point in time.
     */
    private transient Double missingValue =
            CRFMI_ONLINE.DEFAULT_MISSING_VALUE;

    /* Current Crossbar rule set identifier */
    private transient int currRuleSet = DEFAULT_RULE_SET;

    /* Set while the sampling loop in open() is running */
    private transient volatile boolean connOpenFlag = false;

    private transient volatile boolean stopReadFlag = false;

    /* Each entry of this map contains the array index of the corresponding
     * signal in the CRFMI signals array.*/
    private transient volatile AtomicIntegerArray selectedStreamMap = null;
    /*
     * Configuration
     */
    private transient volatile Configuration theConfig = null;

    /**
     * CRFMI signals
     */
    private transient volatile ArrayList<DataStream> dataStreams =
            new ArrayList<>();

    private transient volatile int dataStreamCount = 0;

    private transient volatile int readerTest;

    private transient boolean isSignalSource = false;

    private transient SignalCrossbarSwitch crossbarSwitch = null;

    private transient ArrayList<String> sourceSignalList = new ArrayList<>();

    /**
     * Holds samples published by the master until an LW reader's open() loop takes them. Capacity
     * is 100.
     */
    private transient volatile BlockingQueue<SampleRecord> sampleQueue =
            new LinkedBlockingQueue<>(100);

    private transient char[] statsCharmap;

    private transient int sampleMSec;

    /**
     * Slot number, as given by intervalForTime, in which the next sample is expected to finish.
     */
    private transient int expectedInterval;

    /**
     * Set by initStats only; slot numbers count from it.
     */
    private transient long statEndTimestamp;

    /**
     * Start of the window the stats map shows. It moves on 5 minutes each time the map is flushed.
     */
    private transient long statStartTimestamp;

    /**
     * ReaderState and the instance variable 'volatile ReaderState readerState'
     * define the different states that the reader can be in at any time.
     * <dl>
     *  <dt>INIT</dt><dd>The reader looks at the Crossbar to see
     *  if it is the first CRFMI reader if so it initializes and becomes the master.</dd>
     *  <dt>MASTER</dt><dd>The reader is the master CRFMI reader. It
     *  communicates with CRFMI and with the CRFMI LW reader instances via the
     *  Crossbar.</dd>
     *  <dt>LWREADER</dt><dd>The reader is a CRFMI LW reader. It
     *  communicates with the CRFMI master instance via the
     *  Crossbar.</dd>
     *  <dt>MASTERFAILED</dt><dd>The LW reader has received a
     *  mastership change event.</dd>
     * </dl>
     */
    enum ReaderState {INIT, MASTER,
        LWREADER, MASTERFAILED};

    private transient volatile ReaderState readerState;

    /**
     * Constructor for access to data by a plugin instantiated using
     * reflection (Class.newInstance())
     */
    public CRFMI_ONLINE() {

        /* Test flags for multiple reader testing. */
        this.readerTest = CHAUtil.getNumericEnv("ORA_OCHAD_CRFMI_READER_TEST", 0,
                Integer.MAX_VALUE, READER_TEST_OFF);
        // Bit READER_TEST_DEREGISTER of readerTest makes open() drop mastership periodically.
        this.crossbarSwitch = SignalCrossbarSwitch.getSwitch();

        // init the config for the module
        this.theConfig = new Configuration();
        this.theConfig.add(HOSTNAME, String.class, "");
        this.theConfig.add(SAMPLE_SEC, Integer.class, DEFAULT_SAMPLE_SEC);
        this.theConfig.add(RULE_SET, Integer.class, DEFAULT_RULE_SET);
        this.theConfig.add(MISSING, Double.class, DEFAULT_MISSING_VALUE);

        this.setInitState();

        // A failure here is only logged; the reader is still constructed.
        try {
            new CHAMgmtdbUtil();
        } catch (Exception e) {
            String mesg = String.format(
                    "MGMTDB utility initialization "
                    + "failed with:%n%s%n", e.toString());
            LOG.log(Level.SEVERE, mesg);
        }
    } // Constructor


    /* Access methods to auto generate GUI text boxes with auto load/save */
    /**
     * Get the hostname from which metrics will be collected
     *
     * @return String
     */
    public String getHostname() {
        return (String) this.theConfig.getObject(HOSTNAME);
    }

    /**
     * @param hostname
     * @throws java.lang.Exception
     */
    public void setHostname(String hostname) throws Exception {

        this.theConfig.setObject(HOSTNAME, hostname);
    }

    /**
     * @return Integer value
     */
    public Integer getSampleSec() {
        return (Integer) this.theConfig.getObject(SAMPLE_SEC);
    }

    /**
     * @param sampleSec
     * @throws java.lang.Exception
     */
    public void setSampleSec(Integer sampleSec) throws Exception {
        // Values below 1 become 1.
        sampleSec = sampleSec < 1 ? 1 : sampleSec;
        this.theConfig.setObject(SAMPLE_SEC, sampleSec);
    }

    /**
     * @return Integer value
     */
    public Integer getRuleSet() {
        return (Integer) this.theConfig.getObject(RULE_SET);
    }

    /**
     * @param ruleSet
     * @throws java.lang.Exception
     */
    public void setRuleSet(Integer ruleSet) throws Exception {
        // Values below 1 become 1 through this setter, although the configured default is 0.
        ruleSet = ruleSet < 1 ? 1 : ruleSet;
        this.theConfig.setObject(RULE_SET, ruleSet);
    }

    /**
     * Return the value used when no data exists for a particular point in time.
     *
     * @return Double the missing value when no data exists
     */
    public Double getMissingValue() {

        return (Double) this.theConfig.getObject(MISSING);
    }

    /**
     * Set the value used when no data exists for a particular point in time.
     *
     * @param missingValue
     * @throws java.lang.Exception
     */
    public void setMissingValue(Double missingValue) throws Exception {

        this.theConfig.setObject(MISSING, missingValue);
    }

    /**
     * Used to load/save configuration for the module's GUI
     * panel
     *
     * @return ArrayList of names
     */
    @Override
    public ArrayList<String> getConfigNames() {

        return this.theConfig.getNames();
    }

    /**
     * Used to load/save configuration for the module's GUI
     * panel
     *
     * @return ArrayList of types
     */
    @Override
    public ArrayList<Class<?>> getConfigTypes() {

        return this.theConfig.getTypes();
    }

    /**
     * Used to load/save configuration for the module's GUI
     * panel
     *
     * @return the configuration for this instance of the Reader instance
     */
    @Override
    public ArrayList<Object> getConfigs() {
        return this.theConfig.getConfigs();
    }

    /**
     * Used to load/save configuration for the module's GUI
     * panel
     *
     * @param configs the list of configuration values
     * @throws PluginConfigurationException if the values given are not appropriate for the module
     */
    @Override
    public void setConfigs(ArrayList<Object> configs) throws PluginConfigurationException {

        try {
            this.theConfig.setConfigs(configs);
        } catch (Exception e) {
            String mesg = String.format(
                    "Failed to set config. Exception '%s'",
                    e.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new PluginConfigurationException(this, mesg, e);
        }
    }

    /**
     * Used for GUI purposes to provide a human readable description of the
     * module.
     *
     * @return String text describing the module
     */
    @Override
    public String getDescription() {

        return DESCRIPTION;
    }

    /**
     * Used for GUI purposes to provide a human readable description of the data
     * being collected.
     *
     * @return String text describing what data the module collects
     */
    @Override
    public String getDataDescription() throws ReaderException {

        return DATA_DESCRIPTION;
    }

    /**
     * @return the data streams defined for this reader
     * @throws ReaderException
     */
    @Override
    public ArrayList<DataStream> getDataStreams() throws ReaderException {

        DataStream dStream = null;

        // Every call runs initReader, so the first call decides the role.
        this.initReader();

        // The list is filled once per INIT cycle. A master reads it from CRFMI and publishes it;
        // an LW reader waits for the master's copy. Other states return the empty list.
        if (this.dataStreams.isEmpty()) {
            switch (this.readerState) {
            case MASTER:
                LOG.log(Level.INFO,
                        "CRFMI master. Reading data streams from crfmi.");
                ArrayList<String> streamList = this.getStreamListFromCrfmi();
                for (String streamName : streamList) {
                    dStream = new DataStream();
                    dStream.setName(streamName);
                    dStream.setDescription(streamName);
                    dStream.setDataType(Double.class);
                    this.dataStreams.add(dStream);
                }
                this.dataStreams.trimToSize();
                this.dataStreamCount = this.dataStreams.size();
                this.publishDataStreams();
                break;

            case LWREADER:
                LOG.log(Level.INFO,
                        "CRFMI LW reader. Awaiting streams from master.");
                this.waitForDataStreams();
                break;

            default:
                break;
            }
        }

        return this.dataStreams;
    }

    /**
     * @param selectedStreamsIn
     * @throws ReaderException
     */
    @Override
    public void setSelectedStreams(
            ArrayList<DataStream> selectedStreamsIn) throws ReaderException {

        this.selectedStreamMap = new AtomicIntegerArray(selectedStreamsIn.size());

        ArrayList<DataStream> streams = this.getDataStreams();

        for (int i = 0; i < selectedStreamsIn.size(); i++) {
            // Entry i is the position of the i-th selected stream in the full list, as found by
            // indexOf.
            this.selectedStreamMap.set(i,
                    streams.indexOf(selectedStreamsIn.get(i)));
        }
        super.setSelectedStreams(selectedStreamsIn);
    }

    /**
     * Start reading data. Method will block until
     * transaction set is finished
     *
     * @param queue the queue to place data into as it is collected
     * @throws ReaderException
     */
    @Override
    public void open(BlockingQueue<DataPoint> queue) throws ReaderException {

        // Reader exception to throw if any occur. An exception does
        // not stop sampling.
        ReaderException toThrow = null;
        SampleRecord sample = null;

        // Initialize variables, stuff that needs to be reset per sample set
        this.sampleMSec = this.getSampleSec() * MSEC_PER_SEC;
        this.missingValue = this.getMissingValue();
        this.hostname = this.getHostname();
        this.connOpenFlag = true;
        this.stopReadFlag = false;
        // One status character per sampling slot in a 5 minute window, using integer division: 10
        // s gives 30 slots, 7 s gives 42.
        this.statsCharmap = new char[Math.max(1, STAT_UPDATE_MSEC / this.sampleMSec)];
        this.initStats();

        // Sampling loop
        LOG.log(Level.INFO, String.format(
                "Start monitoring host '%s'", this.hostname));

        // Used only with the deregister test bit: 100,000 ms after start.
        long deregisterTs = System.currentTimeMillis() + 100000;
        long lastTStamp = 0;

        while (!this.stopReadFlag) {

            try {
                switch (this.readerState) {
                case MASTER:
                    sample = this.sampleCrfmi();
                    this.computeStats(false);

                    // The master drops a sample whose tstamp rounds to the same value as the
                    // previous one. Such a sample is neither published nor queued, although its
                    // stats were already recorded above. A sample without tstamp passes this check
                    // and fails further down.
                    Double tstamp = sample.getFTESignals().get("tstamp");
                    if (tstamp != null) {
                        long rTStamp = Math.round(tstamp);
                        if (rTStamp == lastTStamp) {
                            continue;
                        }
                        lastTStamp = rTStamp;
                    }

                    this.notifySignalConsumers(sample);

                    // With the deregister test bit set, the master gives up mastership 100 s after
                    // start or after the last reinitialization. That leaves the state INIT, so a
                    // later pass runs initReader again. The current sample is still queued below.
                    if ((this.readerTest & READER_TEST_DEREGISTER) != 0
                            && System.currentTimeMillis() > deregisterTs) {
                        this.deregisterAsMaster();
                        Thread.sleep(RECOVER_TIMEOUT_MSEC);
                    }
                    break;

                case LWREADER:
                    // The one second poll returns null when nothing arrives, so the loop still
                    // rechecks stopReadFlag and readerState.
                    sample = this.waitForSampleWithTimeout();
                    break;

                case INIT:
                case MASTERFAILED:
                    // After a master change the role is decided again and the stats window
                    // restarts. continue skips the sample handling for this pass.
                    this.initReader(); // Determine reader state [master, lwr]
                    this.initStats();
                    deregisterTs = System.currentTimeMillis() + 100000;
                    continue;

                default:
                    break;
                }

                if (sample == null) {
                    continue;
                }

                Double tstamp = sample.getFTESignals().get("tstamp");
                if (tstamp != null) {
                    // tstamp is rounded to a whole number and scaled by 1000, so 12.6 becomes
                    // 13,000.
                    long timestamp = Math.round(tstamp) * MSEC_PER_SEC;
                    DataPoint dataPt = this.createDataPoint(timestamp,
                            sample);
                    queue.put(dataPt);
                } else {
                    toThrow = new ReaderException(this,
                            "Sample set does not contain signal 'tstamp'");
                    // This break leaves the while loop, not a switch, so a sample without tstamp
                    // ends reading. The exception is thrown only after the deregistration below.
                    break;
                }

            } catch (Exception e) {
                // Any failure in one pass is logged and marked '#', then the loop pauses 2 s and
                // goes on, so open() does not end on it. An interrupt during the pause is ignored.
                this.computeStats(true);
                LOG.log(Level.SEVERE, String.format(
                        "Sample loop: Got exception '%s'", e.toString()));
                LOG.log(Level.SEVERE, "Exception ignored.");
                try {
                    Thread.sleep(RECOVER_TIMEOUT_MSEC);
                } catch (InterruptedException ex) {
                }
            }
        } // while

        // Both flags are reset so a later open() starts clean and a late close() does nothing.
        this.connOpenFlag = false;
        this.stopReadFlag = false;

        // The master posts its departure so LW readers get masterFailed and one can take over. An
        // LW reader only drops its consumer registration.
        if (this.readerState == ReaderState.MASTER) {
            this.printStatsmap();
            this.deregisterAsMaster();
        } else if (this.readerState ==  ReaderState.LWREADER) {
            this.deregisterAsLWReader();
        }

        LOG.log(Level.INFO, String.format(
                "Stop monitoring host '%s'", this.hostname));

        if (toThrow != null) {
            throw toThrow;
        }
    } // open

    /**
     * Stop the reader from collecting data
     *
     * @throws ReaderException
     */
    @Override
    public void close() throws ReaderException {

        // Only asks the loop to stop. The loop sees the flag at its next check, after the current
        // sample, poll or recovery pause.
        if (this.connOpenFlag) {
            this.stopReadFlag = true;
        }
    }

    /**
     *
     * @return false initially, then true after open has been called by the
     * Acquisition Unit
     */
    @Override
    public boolean isOpen() {

        return this.connOpenFlag;
    }

    /*
     * SignalConsumer methods.
     */
    /**
     * Called when a master failed event occurs.
     *
     * @param signal name of signal.
     * @param config current configuration.
     */
    @Override
    public void masterFailed(String signal, int config) {
        // Only an LW reader reacts. The open() loop then calls initReader to try for mastership.
        if (this.readerState == ReaderState.LWREADER) {
            this.readerState = ReaderState.MASTERFAILED;
        }
    }

    /**
     * Called when a signal value is changed on the crossbar.
     *
     * @param signal name of signal.
     * @param config current configuration.
     * @param value new signal value.
     */
    @Override
    public void signalValueChanged(String signal, int config, Object value) {
        // Samples and stream lists of other rule sets, and null values, are ignored.
        if (config != this.currRuleSet || value == null) {
            return;
        }
        switch (signal) {
        case CRFMI_MASTER_SIGNAL_NAME:
            LOG.log(Level.FINE, String.format(
                    "Received sample via callback [set=%d].", this.currRuleSet));
            // offer does not block the callback. When 100 samples are already queued, the new one
            // is dropped.
            this.sampleQueue.offer((SampleRecord) value);
            break;

        case CRFMI_MASTER_STREAM_NAME:
            LOG.log(Level.FINE, String.format(
                    "Received data streams via callback [set=%d].", this.currRuleSet));
            // Streams are copied into new DataStream objects. The count is written after the list
            // is filled, because waitForDataStreams waits on the count.
            this.dataStreams.clear();
            for (DataStream s : (ArrayList<DataStream>) value) {
                DataStream dStream = new DataStream();
                dStream.setName(s.getName());
                dStream.setDescription(s.getDescription());
                dStream.setDataType(s.getDataType());
                this.dataStreams.add(dStream);
            }
            this.dataStreamCount = this.dataStreams.size();
            break;

        default:
        }
    }

    /**
     * Determine the reader role (master or LW reader) and set up the reader
     *
     * @throws ReaderException
     */
    private synchronized void initReader() throws ReaderException {

        try {
            switch (this.readerState) {
            case INIT:
                LOG.log(Level.INFO, "Reader initialization.");
                this.currRuleSet = this.getRuleSet();
                // A CrossbarMasterExistsException goes to the first catch below, which makes this
                // reader an LW reader.
                this.tryMasterRegistration(); // might throw cmee
                this.setMasterState();
                LOG.log(Level.INFO, "I am master.");
                break;

            case MASTERFAILED:
                LOG.log(Level.INFO,
                        "Received event: CRFMI master went down");
                try {
                    this.tryMasterRegistration();
                    // The consumer registration is dropped only after master registration
                    // succeeded. It must come before setMasterState, because deregisterAsLWReader
                    // resets the state to INIT and clears the stream list.
                    this.deregisterAsLWReader();
                    this.setMasterState();
                    LOG.log(Level.INFO,
                            "Mastership transferred to me.");
                } catch (CrossbarMasterExistsException ex) {
                    LOG.log(Level.INFO, "Another reader is "
                            + "master. Mastership "
                            + "transfer aborted.");
                    // The earlier consumer registrations are still in place, so the reader just
                    // stays an LW reader.
                    this.readerState = ReaderState.LWREADER;
                }
                break;

            default:
            }
        } catch (CrossbarMasterExistsException ex) {
            LOG.log(Level.INFO, "Another reader is master. "
                    + "Registering as CRFMI LW reader.");
            try {
                // The state is not MASTER here, so no master failure is posted. This only resets
                // to INIT and closes any CRFMI context before subscribing as consumer.
                this.deregisterAsMaster();
                this.tryLWReaderRegistration();
            } catch (CrossbarSwitchException ex1) {
                String mesg = String.format(
                        "Failed to register as CRFMI LW reader. '%s'.",
                        ex1.toString());
                LOG.log(Level.SEVERE, mesg);
                throw new ReaderException(this, mesg, ex1);
            }
        } catch (CrossbarSwitchException ex) {
            String mesg = String.format(
                    "Failed to complete reader registration. '%s'.",
                    ex.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, ex);
        } catch (Exception ex) {
            /* Come here if initCrfmi or
             * readSignals throw an exception. */
            this.deregisterAsMaster();

            String mesg = String.format(
                    "Failed to initialize crfmi. Exception '%s'.",
                    ex.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, ex);
        }
    }

    /**
     * The state is MASTER before CRFMI is opened, so a failure in initCrfmi or readSignals is
     * cleaned up in initReader as a master leaving. Signals are cleared before the rule set's
     * signals are read.
     */
    private void setMasterState() throws Exception {
        this.readerState = ReaderState.MASTER;
        this.initCrfmi();
        SignalConfigurator config = new SignalConfigurator();
        this.crfmi.clearSignals();
        config.readSignals(this.crfmi, this.currRuleSet);
        this.registerAsSignalSource();
        this.theConfig.resetHasChanged();
    }

    /**
     * Clearing the stream list makes the next getDataStreams fetch the list again or wait for it.
     */
    private void setInitState() {
        this.readerState = ReaderState.INIT;

        this.dataStreams.clear();
        this.dataStreamCount = 0;
        this.isSignalSource = false;
        this.sourceSignalList.clear();
    }

    /**
     * Both names are registered for the current rule set. The state changes only after both
     * succeed.
     */
    private void tryMasterRegistration()
            throws CrossbarSwitchException, CrossbarMasterExistsException {

        this.crossbarSwitch.registerSource(this,
                CRFMI_MASTER_SIGNAL_NAME, this.currRuleSet, null);
        this.crossbarSwitch.registerSource(this,
                CRFMI_MASTER_STREAM_NAME, this.currRuleSet, null);
        LOG.log(Level.INFO, String.format(
                "Registered as CRFMI master reader [set=%d].", this.currRuleSet));
        this.readerState = ReaderState.MASTER;
    }

    private void tryLWReaderRegistration() throws CrossbarSwitchException {

        this.crossbarSwitch.registerConsumer(this,
                CRFMI_MASTER_SIGNAL_NAME, this.currRuleSet);
        this.crossbarSwitch.registerConsumer(this,
                CRFMI_MASTER_STREAM_NAME, this.currRuleSet);
        LOG.log(Level.INFO, String.format(
                "Registered as CRFMI LW reader [set=%d].", this.currRuleSet));
        this.readerState = ReaderState.LWREADER;
    }

    private void deregisterAsMaster() {

        // A master failure is posted only for a master. The reset to INIT and the CRFMI exit
        // always run.
        if (this.readerState == ReaderState.MASTER) {
            LOG.log(Level.INFO, "Deregistering as CRFMI master reader.");
            this.postMasterDownAndDeRegister();
        }

        this.setInitState();
        try {
            this.exitCrfmi();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to exit CRFMI.", ex);
        }
    }

    private void deregisterAsLWReader() {
        if (this.readerState == ReaderState.LWREADER
                || this.readerState == ReaderState.MASTERFAILED) {
            LOG.log(Level.INFO, "Deregistering as CRFMI LW reader.");
        }
        // A failure here means there was no consumer registration, and it is ignored. The state is
        // reset to INIT either way.
        try {
            this.crossbarSwitch.deRegisterConsumer(this);
        } catch (CrossbarSwitchException ex) {
            // Is not registered as consumer.
        }
        this.setInitState();
    }

    private void registerAsSignalSource() {

        this.registerSignal("num_cpus");
        this.registerSignal("num_pcpus");
        this.registerSignal("physmem_available");
    }

    /**
     * A signal that cannot be registered is only logged. isSignalSource becomes true as soon as
     * one succeeds.
     */
    private void registerSignal(String signalName) {
        try {
            this.crossbarSwitch.registerSource(this, signalName,
                    this.currRuleSet, null);
            this.isSignalSource = true;
            this.sourceSignalList.add(signalName);
            LOG.log(Level.FINE, String.format(
                    "Registered signal: %s.", signalName));
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, String.format(
                    "Failed to register signal: %s.", signalName), ex);
        } catch (CrossbarMasterExistsException ex) {
            // Reader may have been a LW reader.
            LOG.log(Level.FINE, String.format(
                    "Duplicate signal: %s.", signalName));
        }
    }

    private void notifySignalConsumers(SampleRecord sample) {
        try {
            if (this.isSignalSource) {
                for (String signalName : this.sourceSignalList) {
                    // v is null when the sample lacks the signal, and it is passed on as null. The
                    // single values go out before the whole sample.
                    Double v = sample.getFTESignals().get(signalName);
                    this.crossbarSwitch.changeSignalValue(this,
                            signalName, this.currRuleSet, v);
                }
            }
            LOG.log(Level.FINE, String.format(
                    "Publishing sample [set=%d].", this.currRuleSet));
            this.crossbarSwitch.changeSignalValue(this,
                    CRFMI_MASTER_SIGNAL_NAME, this.currRuleSet, sample);
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to post signal value change.", ex);
        }
    }

    private void publishDataStreams() {
        try {
            LOG.log(Level.FINE, String.format(
                    "Publishing data streams [set=%d].", this.currRuleSet));
            this.crossbarSwitch.changeSignalValue(this,
                    CRFMI_MASTER_STREAM_NAME, this.currRuleSet, this.dataStreams);
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to post data stream value change.", ex);
        }
    }

    private void waitForDataStreams() throws ReaderException {
        long end = System.currentTimeMillis() + DATASTREAM_WAIT_SEC * MSEC_PER_SEC;

        while (this.dataStreamCount == 0) {
            try {
                Thread.sleep(DATASTREAM_SLEEP_MSEC);
            } catch (InterruptedException ex) {
            }
            // Remaining time is truncated to whole seconds. Waiting checks every second, ignores
            // interrupts and throws once less than one second of the 60 remains.
            int toWait = (int)((end - System.currentTimeMillis()) / MSEC_PER_SEC);
            LOG.log(Level.INFO, String.format(
                    "Waiting for data streams [%d sec. remaining].", toWait));
            if (toWait < 1) {
                String msg = String.format(
                        "No data streams received since %d sec.",
                        DATASTREAM_WAIT_SEC);
                LOG.log(Level.SEVERE, msg);
                throw new ReaderException(this, msg);
            }
        }
        LOG.log(Level.INFO, "Received data streams.");
    }

    /**
     * Wait up to one second for a sample published by the master.
     *
     * @return the sample or null if none arrived
     */
    private SampleRecord waitForSampleWithTimeout() {
        SampleRecord r = null;
        try {
            r = this.sampleQueue.poll(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
        }
        if(r != null)
            LOG.log(Level.FINE, String.format(
                    "Got sample [set=%d].", this.currRuleSet));
        return r;
    }

    private void postMasterDownAndDeRegister() {
        try {
            LOG.log(Level.INFO, "CRFMI master reader going down. Posting readers.");
            this.crossbarSwitch.postMasterFailedAndDeRegister(this);
        } catch (CrossbarSwitchException ex) {
            LOG.log(Level.SEVERE, "Failed to post mastership change.", ex);
        }
    }

    /**
     * Create the CRFMI context for this instance of the acquisition unit
     *
     * @throws java.lang.Exception
     */
    private void initCrfmi() throws Exception {

        if (this.crfmi == null) {
            LOG.log(Level.INFO, "Init CRFMI API");
            this.crfmi = new CRFMINative();
            this.crfmi.initContext();
        }
    }

    private void exitCrfmi() throws Exception {

        if (this.crfmi != null) {
            LOG.log(Level.INFO, "Exit CRFMI API");
            this.crfmi.exitContext();
            this.crfmi = null;
        }
    }

    /**
     * Retrieve the names of all CRFMI signals.
     *
     * @return the stream names
     * @throws ReaderException
     */
    private ArrayList<String> getStreamListFromCrfmi() throws ReaderException {

        /*
         * Throw reader exception on anything that happens while
         * reading the stream list
         */
        this.hostname = (String) this.theConfig.getObject(HOSTNAME);
        try {
            return this.crfmi.getStreamList();
        } catch (Exception e) {
            String mesg = String.format(
                    "Failed to get stream list from crfmi. Exception '%s'",
                    e.toString());
            LOG.log(Level.SEVERE, mesg);
            throw new ReaderException(this, mesg, e);
        }
    }

    /**
     * Sleep on the system clock in intervals specified by the sampleMSec
     * parameter
     *
     * @param sampleMSec
     */
    private void sleepSampleInterval(int sampleMSec) {

        long now = System.currentTimeMillis();

        if (sampleMSec > 0) {
            long next = (now / sampleMSec) * sampleMSec
                    + sampleMSec;
            for (long sleeptime = next - now
                    ; this.stopReadFlag == false
                    && sleeptime > 0
                    ; sleeptime = next - now) {
                sleeptime = sleeptime > SLEEP_MAX_MSEC
                        ? SLEEP_MAX_MSEC : sleeptime;
                try {
                    Thread.sleep(sleeptime);
                } catch (InterruptedException e) {
                }
                now = System.currentTimeMillis();
            }
        }
    }

    /**
     * Draw one sample from CRFMI.
     *
     * @return the sample
     */
    private SampleRecord sampleCrfmi() throws ReaderException, Exception {

        long start = System.currentTimeMillis();
        //Draw a sample.
        SampleRecord aSample = this.crfmi.getSample();
        LOG.log(Level.FINEST, String.format(
                "DB sampling took %d msec.\n", System.currentTimeMillis() - start));
        return aSample;
    }

    private DataPoint createDataPoint(long timestamp,
            SampleRecord sample) throws ReaderException {

        ArrayList<DataStream> allStreams = this.getDataStreams();
        DataPoint dataPt = new DataPoint(this.selectedStreamMap.length());
        Map<String, Double> signals = sample.getFTESignals();
        Map<String, Double> statistics = sample.getStatistics();
        Double aValue;
        DataStream aStream;

        // initialize the data point time
        dataPt.setTime(timestamp);
        // Each selected stream is looked up in the sample's signals, then in its statistics, and
        // set to missingValue when neither has it.
        for (int j = 0; j < this.selectedStreamMap.length(); j++) {
            // selectedStreamMap holds positions in the full stream list.
            aStream = allStreams.get(this.selectedStreamMap.get(j));
            aValue = signals.get(aStream.getName());
            if (aValue == null) {
                aValue = statistics.get(aStream.getName());
                if(aValue == null)
                    aValue = this.missingValue;
            }
            dataPt.setVal(aValue, j);
        }
        DetailStore detailStore = dataPt.getDetailStore();
        detailStore.addDetails(sample.getDetails());
        return dataPt;
    }

    /**
     * The window ends at the next boundary and starts 5 minutes before it. The first stats line
     * can therefore begin part way in, with earlier slots left as '-'.
     */
    private void initStats() {
        long now = System.currentTimeMillis();
        this.cleanStatsmap();
        this.statEndTimestamp = this.nextEndTime(now);
        this.statStartTimestamp = this.statEndTimestamp - STAT_UPDATE_MSEC;
        this.expectedInterval = this.intervalForTime(now);
    }

    private void computeStats(boolean wasException) {
        /* Use intervals [n-1..n] to compute number of sampling slots.
         * Note that every sampling slot represents one DB sampling and DB queue
         * item. If DB sampling or DB queue meets the sampling rate, then
         * statsCharmap[interval] should be '.'.
         */

        long now = System.currentTimeMillis();
        long expectedTime = this.endTimeForInterval(this.expectedInterval);
        // A sample drawn now is charged to the slot that just finished, hence the minus one. Slots
        // from the expected one up to that slot got no sample and are marked lost.
        int currentInterval = this.intervalForTime(now) - 1;

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, String.format("STATS: Expected interval=%d"
                    , this.expectedInterval));
            LOG.log(Level.FINE, String.format("STATS:  Current interval=%d"
                    , currentInterval));
            LOG.log(Level.FINE, String.format("STATS: Expected time=%d"
                    , expectedTime));
            LOG.log(Level.FINE, String.format("STATS:  Current time=%d"
                    , now));
        }

        if (this.expectedInterval < currentInterval) {
            for (int i = this.expectedInterval; i < currentInterval; i++) {
                this.updateStatsmap(STAT_CHAR_LOST, i);
            }

        }

        // Example with 10 s slots and expected slot 5 ending at 950,000. At 950,400 slot 5 is
        // marked on time. At 971,000 slots 5 and 6 are marked lost and slot 7 delayed, because the
        // time is past 950,000 + 1,000. expectedInterval then becomes 8.
        if (wasException) {
            this.updateStatsmap(STAT_CHAR_EXCEPTION, currentInterval);
        } else if (now < expectedTime + ON_TIME_LIMIT_MSEC) {
            this.updateStatsmap(STAT_CHAR_ON_TIME, currentInterval);
        } else {
            this.updateStatsmap(STAT_CHAR_DELAYED, currentInterval);
        }

        this.expectedInterval = this.intervalForTime(now);
    }

    /**
     * Rounds up to the next 5 minute boundary strictly after now: both 900,000 and 1,000,000 ms
     * give 1,200,000.
     */
    private long nextEndTime(long now) {
        return (now / STAT_UPDATE_MSEC) * STAT_UPDATE_MSEC
                + STAT_UPDATE_MSEC;
    }

    /**
     * Maps a time to a 1-based sampling slot counted back from statEndTimestamp, so slot n ends at
     * statEndTimestamp - (length - n) * sampleMSec. With 10 s slots, 30 slots and an end of
     * 1,200,000 ms, time 905,000 gives slot 1, 1,195,000 gives slot 30 and 1,200,000 gives slot
     * 31. Times past the window keep counting upward and do not wrap here.
     */
    private int intervalForTime(long now) {
        if (now >= this.statEndTimestamp) {
            return this.statsCharmap.length + 1
                    + (int) ((now - this.statEndTimestamp) / this.sampleMSec);
        } else {
            return this.statsCharmap.length
                    - (int) (this.statEndTimestamp - now - 1) / this.sampleMSec;
        }
    }

    /**
     * End time of slot n, matching intervalForTime. With the numbers above, slot 5 ends at
     * 1,200,000 - 10,000 * 25 = 950,000.
     */
    private long endTimeForInterval(int interval) {
        return this.statEndTimestamp - this.sampleMSec
                * (this.statsCharmap.length - interval);
    }

    private void cleanStatsmap() {
        for (int idx = 0; idx < this.statsCharmap.length; idx++) {
            this.statsCharmap[idx] = STAT_CHAR_UNUSED;
        }
    }

    private void printStatsmap() {
        int idx;
        StringBuilder s = new StringBuilder();
        // A minute number is printed before each minute's worth of slots. With 10 s slots that is
        // every 6 characters, as in " 0...... 1......".
        int samplesPerMin = Math.max(1, 60 * MSEC_PER_SEC / this.sampleMSec);

        for (idx = 0; idx < this.statsCharmap.length; idx++) {
            if (idx % samplesPerMin == 0) {
                s.append(' ').append(idx / samplesPerMin);
            }
            s.append(this.statsCharmap[idx]);
        }
        LOG.log(Level.INFO, String.format("STATS: Interval start: %s Host: %s:%s"
                , new Date(this.statStartTimestamp), this.hostname, s));
    }

    /**
     * Slot n is stored at index n-1, wrapped modulo the map length, because slot numbers never
     * reset. When the index reaches a multiple of the length, the finished map is logged and
     * cleared and the start time moves on by 5 minutes. With 30 slots, slot 31 flushes and then
     * writes index 0. Slots 0 and below are ignored.
     */
    private void updateStatsmap(char ch, int interval) {
        int idx = interval - 1;
        if (idx >= 0) {
            // Index 0 is the first slot of the first window, so it must not flush a map that
            // initStats just cleared.
            if (idx != 0 && idx % this.statsCharmap.length == 0) {
                this.printStatsmap();
                this.cleanStatsmap();
                this.statStartTimestamp += STAT_UPDATE_MSEC;
            }
            this.statsCharmap[idx % this.statsCharmap.length] = ch;
        }
    }
} // CRFMI
