package com.solralia.project.daccess;

import com.solralia.core.FixableException;
import com.solralia.core.Pluggable;
import com.solralia.core.UserToolkit;
import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.OnlineDataReader;
import com.solralia.licensing.LicenseManager;
import com.solralia.licensing.LicenseUtil;
import com.solralia.licensing.LicensingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

import oracle.cha.target.DetailStore;

/**
 * Represents one ore many online data sources. Pulls data from one or more
 * {@link com.solralia.core.daccess.OnlineDataReader}s
 *
 */
public class OnlineDataSet extends DataSet<OnlineDataReader> {

    /**
     * Readers run on their own threads and feed bounded queues. This set takes points from those
     * queues and aligns them on the sync source reader's time stamps.
     */
    static final int DEFAULT_QUEUE_SIZE = 10; // Blocking queue sizes
    // Timeouts
    static final long OPEN_TIME_OUT = 600000; // 10 minutes in msecs
    static final long CLOSE_TIME_OUT = 60000; // 60 seconds
    /**
     * One queue capacity per reader, at the same index as getElements().
     */
    private ArrayList<Integer> queueSizes = new ArrayList<Integer>();

    private transient DataPoint[] currPts = null;
    private transient DataPoint[] prevPts = null;
    private transient DataPoint[] ptsToUse = null;
    private transient ArrayList<Thread> readerThreads = new ArrayList<Thread>();
    private transient final ArrayList<ArrayBlockingQueue<DataPoint>> messageQueues = new ArrayList<ArrayBlockingQueue<DataPoint>>();
    private transient int numWindowPts = 0;
    private transient boolean[] noData;

    /**
     * Create an empty OnlineDataSet
     */
    public OnlineDataSet() {
        super();
    }

    public class OpenThread extends Thread {

        volatile String errorMsg = "";
        volatile boolean errorOccurred = false;
        OnlineDataReader reader;
        ArrayBlockingQueue<DataPoint> queue;

        public OpenThread(OnlineDataReader r, ArrayBlockingQueue<DataPoint> q) {
            this.reader = r;
            this.queue = q;
        }

        @Override
        public void run() {
            // The reader's open call runs on this thread for the reader's whole life and returns
            // only when the reader stops, hence the closed message. Any failure is stored for open
            // and getNextDataReaderObs to report.
            try {
                reader.open(queue);
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Reader {0} closed", reader.getName());
                }
            } catch (Throwable ex) {
                errorOccurred = true;
                errorMsg = UserToolkit.getDetailedErrorMessage(ex);
            }
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public boolean isErrorOccurred() {
            return errorOccurred;
        }
    }

    /**
     * @param queueSizesIn the queue sizes to set
     */
    public void setQueueSizes(ArrayList<Integer> queueSizesIn) {
        queueSizes = queueSizesIn;
    }

    /**
     * @return the queue sizes
     */
    public ArrayList<Integer> getQueueSizes() {
        return queueSizes;
    }

    @Override
    public synchronized boolean addElement(OnlineDataReader dReader) {
        if (super.addElement(dReader)) {
            // A newly added reader gets the default capacity at its own index, either overwriting
            // an entry left there or appending one.
            int indx = getElements().indexOf(dReader);
            if (indx < queueSizes.size()) {
                queueSizes.set(indx, DEFAULT_QUEUE_SIZE);
            } else {
                queueSizes.add(DEFAULT_QUEUE_SIZE);
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isOpen() {
        ArrayList<OnlineDataReader> dReaders = getElements();
        for (int i = 0; i < dReaders.size(); i++) {
            OnlineDataReader dReader = dReaders.get(i);
            if (!dReader.isOpen()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Open all the data readers, with their settings
     *
     * @throws Exception if a reader fails or the readers do not open in time
     *
     * @see OnlineDataReader
     * @see #close()
     */
    @Override
    public void open() throws Exception {

        if (isOpen()) {
            return;
        }

        ArrayList<OnlineDataReader> dReaders = getElements();

        noData = new boolean[dReaders.size()];
        currPts = new DataPoint[dReaders.size()];
        prevPts = new DataPoint[dReaders.size()];
        ptsToUse = new DataPoint[dReaders.size()];

        if (!readerThreads.isEmpty()) {
            terminateReaderThreads();
        }
        messageQueues.clear();
        readerThreads.clear();
        for (int i = 0; i < dReaders.size(); i++) {
            currPts[i] = null;
            prevPts[i] = null;
            ptsToUse[i] = null;

            OnlineDataReader dReader = dReaders.get(i);

            // queueSizes needs an entry for every reader, and ArrayBlockingQueue rejects a
            // capacity below 1.
            ArrayBlockingQueue<DataPoint> queue = new ArrayBlockingQueue<DataPoint>(queueSizes.get(i));

            messageQueues.add(queue);

            Thread r = new OpenThread(dReader, queue);
            r.setPriority(Thread.NORM_PRIORITY - 1);
            readerThreads.add(r);
            r.start();
        }

        // Spins with yield until every reader reports open. It fails fast if any reader thread
        // records an error and gives up after OPEN_TIME_OUT (10 minutes). Both failures stop all
        // reader threads before throwing.
        long openStartMillis = System.currentTimeMillis();
        long totalWaitTime = 0;
        do {
            if (isErrorInReaderThreads()) {
                String msg = "Error reading data " + getErrorInReaderThreads();
                terminateReaderThreads();
                throw new Exception(msg);
            }

            Thread.yield(); // Give the reader time to open

            totalWaitTime = System.currentTimeMillis() - openStartMillis;
            if (totalWaitTime >= OPEN_TIME_OUT) {
                terminateReaderThreads();
                throw new Exception("Unable to Open Data Set. Time Out Expired.");
            }
        } while (!isOpen());

        numWindowPts = 0;

        if (samplePeriod < 1) {
            samplePeriod = 1;
        }
    }

    /**
     * Get the next sampled observation from the online readers
     *
     * @return the next observation, or <code>null</code> if none is available
     * @throws Exception if there is an error reading data
     */
    @Override
    public DataPoint getNextObs() throws Exception {
        try {
            DataPoint dPt = null;

            do {
                // Same one-in-samplePeriod sampling as the offline set. Here a null only means no
                // sync point is queued yet, and it still counts as one step of the sampling
                // window.
                dPt = getNextDataReaderObs();
                numWindowPts++;
                if (numWindowPts >= samplePeriod) {
                    numWindowPts = 0;
                    return dPt;
                }
            } while (dPt != null);

            return dPt;

        } catch (Throwable t) {
            throw new FixableException("Unable to get next observation", t, this, null);
        }
    }

    /**
     * Get the next observation synchronized by time stamp against the sync source reader
     *
     * @return the next observation, or <code>null</code> if none is available
     * @throws Exception if a reader thread failed
     */
    public DataPoint getNextDataReaderObs() throws Exception {

        // If any error occurs stop all reader threads and let client know what happened
        if (isErrorInReaderThreads()) {
            String msg = "Error reading data " + getErrorInReaderThreads();
            terminateReaderThreads();
            throw new Exception(msg);
        }

        // The first read opens the readers if open was not called.
        if (!isOpen()) {
            open(); // Open reader threads if haven't done so yet
        }

        ArrayList<OnlineDataReader> dReaders = getElements();

        // noData is reset on every call, so each lagging reader gets a fresh wait for every
        // observation.
        Arrays.fill(noData, false);

        // Get the sync point
        int i = syncSourceIndx;

        // Peek then take: with this set as the only consumer, take does not block, because an
        // element was just seen.
        DataPoint dPt = null;
        if (currPts[i] == null) {
            dPt = messageQueues.get(i).peek();
            if (dPt != null) {
                currPts[i] = messageQueues.get(i).take();
            } else {
                noData[i] = true;
            }
        }

        if ((currPts[i] != null) && (!noData[i])) {

            DataPoint syncPt = currPts[i];

            // Move up to the sync point for the other readers
            for (i = 0; i < dReaders.size(); i++) {
                if (i == syncSourceIndx) {
                    continue;
                }

                // Get the data reader pt
                while ((currPts[i] == null) || (currPts[i].getTime() < syncPt.getTime())) {

                    // An empty queue gets one 5 ms sleep. If it is still empty the reader is left
                    // behind and its last point is used, so each lagging reader can add about 5 ms
                    // per observation.
                    dPt = messageQueues.get(i).peek();

                    if (currPts[i] != null) {
                        prevPts[i] = currPts[i];
                    }

                    if (dPt != null) {
                        noData[i] = false;
                        currPts[i] = messageQueues.get(i).take();
                    } else if (noData[i]) {
                        break;
                    } else // No more data for AWHILE
                    {
                        Thread.sleep(5); // give some extra time
                        noData[i] = true;
                    }
                }
            }

            if (currPts[syncSourceIndx] == null) {
                return null;
            }

            // Syncronize the point
            long syncTime = currPts[syncSourceIndx].getTime();

            // Same alignment as the offline set, except that whenever a reader's point is later
            // than the sync time its previous point is held, including while its queue is empty.
            Arrays.fill(ptsToUse, null);
            for (i = 0; i < currPts.length; i++) {

                if (i == syncSourceIndx) {
                    ptsToUse[i] = currPts[i];
                    currPts[i] = null;
                    continue;
                } else if ((noData[i] ? prevPts[i] : currPts[i]) == null) {
                    continue;
                } else {
                    if ((noData[i] ? prevPts[i] : currPts[i]).getTime() <= syncTime) {
                        ptsToUse[i] = noData[i] ? prevPts[i] : currPts[i];
                        if (!noData[i]) {
                            prevPts[i] = currPts[i];
                            currPts[i] = null;
                        }
                    } else {
                        ptsToUse[i] = prevPts[i];
                    }
                }
            }

            // Pull the values together
            int[] obsTagReaderMaps = getObsTagReaderMaps();
            int[] obsTagStreamMaps = getObsTagStreamMaps();

            DataPoint obs = new DataPoint(obsTagReaderMaps.length);

            obs.setTime(syncTime);

            // Details from every point used, the sync point included, are merged into the
            // observation in reader order.
            DetailStore target = obs.getDetailStore();

            for (i = 0; i < ptsToUse.length; i++) {
                if (ptsToUse[i] != null) {
                    DetailStore source = ptsToUse[i].getDetailStore();
                    target.addDetails(source.allDetails());
                }
            }

            for (i = 0; i < obsTagReaderMaps.length; i++) {
                int pIndx = obsTagReaderMaps[i];

                dPt = ptsToUse[pIndx];

                if (dPt != null) {
                    obs.setVal(dPt.getVal(obsTagStreamMaps[i]), i);
                }
            }

            return obs;
        } else {
            return null;
        }

    }

    /**
     * Close all data readers
     *
     * @throws Exception if the data set cannot be closed
     *
     * @see OnlineDataReader
     * @see #open()
     */
    @Override
    public void close() throws Exception {

        // If not every reader is open, only reader threads still running are stopped. Otherwise
        // the buffers are dropped before the reader threads are stopped.
        if (!isOpen()) {
            if (!readerThreads.isEmpty()) {
                terminateReaderThreads();
            }
            return;
        }

        currPts = null;
        prevPts = null;
        ptsToUse = null;

        super.close();

        terminateReaderThreads();
    }

    /**
     * Get the queue size for a given data reader
     *
     * @param dReader the data reader
     *
     * @return the queue size
     */
    public int getQueueSize(OnlineDataReader dReader) {
        // A reader that is not in this set reports the default size.
        int qs = DEFAULT_QUEUE_SIZE;
        int indx = getElements().indexOf(dReader);
        if (indx >= 0) {
            qs = queueSizes.get(indx);
        }
        return qs;
    }

    /**
     * Set the queue size for a given data reader
     *
     * @param dReader the data reader
     * @param qs the new queue size
     */
    public void setQueueSize(OnlineDataReader dReader, int qs) {
        // Unknown readers and sizes below 1 are ignored. A new size takes effect at the next open,
        // where the queues are built.
        int indx = getElements().indexOf(dReader);
        if ((indx >= 0) && (qs > 0)) {
            queueSizes.set(indx, qs);
        }
    }

    private boolean isErrorInReaderThreads() {
        boolean error = false;
        for (Thread t : readerThreads) {
            error = error || ((OpenThread) t).isErrorOccurred();
        }
        return error;
    }

    private String getErrorInReaderThreads() {
        // One line per failed reader thread.
        StringBuilder sb = new StringBuilder();
        for (Thread t : readerThreads) {
            if (((OpenThread) t).isErrorOccurred()) {
                sb.append(((OpenThread) t).getErrorMsg()).append("\n");
            }
        }
        return sb.toString();
    }

    private boolean isDataAvailable() {
        for (BlockingQueue<DataPoint> queue : messageQueues) { 
            if (queue.peek() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shutdown order: readers are closed first so their open calls can return, and queues are
     * cleared so readers waiting on them can finish. Each thread is then joined in turn for up to
     * CLOSE_TIME_OUT, so three stuck threads can hold this for three minutes. Threads still alive
     * afterwards are only logged.
     */
    private void terminateReaderThreads() {

        // First close all readers
        for (OnlineDataReader reader : getElements()) {
            try {
                reader.close();
            } catch (Exception e) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine("Error closing data reader");
                    log.fine(UserToolkit.getDetailedErrorMessage(e));
                    log.fine(UserToolkit.getDetailedErrorMessage(e, UserToolkit.ERROR_DETAILS.STACK_TRACE));
                }
            }
        }

        if (messageQueues != null) {
            for (BlockingQueue<?> q : messageQueues) {

                // Clear queued data so blocked readers can finish
                try {
                    q.clear();
                } catch (UnsupportedOperationException uoe) {
                    // ignore for now
                }
            }
        }

        // Wait for all reader threads to stop
        for (Thread t : readerThreads) {
            try {
                t.join(CLOSE_TIME_OUT);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
        }

        // Log reader threads that did not stop in time
        for (Thread t : readerThreads) {
            if (t.isAlive()) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, "Online Reader thread not closed in time ({0} ms). Please investigate reader implementation.", CLOSE_TIME_OUT);
                }
            }
        }

        readerThreads.clear();
    }

    /**
     * Create a new instance of the plugin based on the type provided. In either
     * cases it looks for the class in the corresponding subfolder under
     * "plugin" directory and then creates a new instance of it.
     *
     * @param typeName the reader type name
     *
     * @see OnlineDataReader
     * @see OnlineDataSet
     *
     */
    public static OnlineDataReader newInstance(
            String typeName) throws
            ClassNotFoundException,
            InstantiationException,
            IllegalAccessException,
            LicensingException {

        // Under a trial license the type must pass trial validation against the built-in online
        // reader types before its class is loaded.
        if (LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            // Throws licensing exception if not valid
            LicenseUtil.validatePluginForTrialware(typeName, Pluggable.getInbuiltTypes(Pluggable.PLUGINS.ONLINEREADER), true);
        }

        Class<?> clas = UserToolkit.getClass(OnlineDataReader.PACKAGE, typeName.toUpperCase());
        OnlineDataReader reader = (OnlineDataReader) clas.newInstance();

        return reader;
    }

    /**
     * Get the type names of online readers currently available. Scans plugin
     * folder and returns a list of recognized plugins for OnlineDataReader.
     *
     * @return a list of names
     *
     * @see #newInstance(java.lang.String)
     */
    static public ArrayList<String> getTypeNames() {
        ArrayList<String> typeNames = UserToolkit.toUpper(UserToolkit.getDirNames(OnlineDataReader.DIRECTORY));
        ArrayList<String> inBuiltTypeNames = Pluggable.getInbuiltTypes(Pluggable.PLUGINS.ONLINEREADER);

        // Only a non-trial license adds plugin directory names beyond the built-in types.
        if (!LicenseManager.getLicenseManager().getLicense().isTrialware()) {
            // Add plugin names that are not built in to the list
            for (String name : typeNames) {
                if (!inBuiltTypeNames.contains(name)) {
                    inBuiltTypeNames.add(name);
                }
            }
        }

        // Each candidate is instantiated once as a probe. A name whose instantiation throws or
        // yields null is removed from the list.
        Iterator<String> iter = inBuiltTypeNames.iterator();
        while (iter.hasNext()) {
            String typeName = iter.next();
            try {
                OnlineDataReader reader = newInstance(typeName);
                if (reader == null) {
                    throw new Exception();
                }
            } catch (Throwable t) {
                iter.remove(); // This type is not available
            }
        }

        return inBuiltTypeNames;
    }
}
