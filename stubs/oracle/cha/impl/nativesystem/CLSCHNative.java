// Stand-in for the monitoring host's native (JNI) database wait-event sampler (host API, not
// served). Samples come from the file named by the setting cha.clsch.file (Java system property):
// a header line of comma separated signal names, then one line of values per sample; lines
// starting with '#' are skipped; after the last line it starts again from the first. External
// metrics set by the caller are added to each sample.
package oracle.cha.impl.nativesystem;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CLSCHNative {

    private final ArrayList<String> signals = new ArrayList<>();
    private final Map<String, Double> external = new HashMap<>();
    private int next;

    public void initDbContext() throws Exception {
        next = 0;
    }

    public void exitDbContext() throws Exception {
        external.clear();
    }

    public void clearSignals() throws Exception {
        signals.clear();
    }

    /** Adds a signal to the stream list (called by the signal configurator). */
    public void addSignal(String signal) {
        signals.add(signal);
    }

    public void setExternalMetric(String name, Double value) throws Exception {
        external.put(name, value);
    }

    /** @return the configured signals, else the signals of the sample file (none without one) */
    public ArrayList<String> getDbStreamList(String host, String instance) throws Exception {
        if (!signals.isEmpty() || System.getProperty("cha.clsch.file") == null) {
            return new ArrayList<>(signals);
        }
        return new ArrayList<>(Arrays.asList(readFile().get(0)));
    }

    public SampleRecord getDbSample(String host, String instance) throws Exception {
        List<String[]> rows = readFile();
        if (rows.size() < 2) {
            throw new Exception("no samples in " + System.getProperty("cha.clsch.file"));
        }
        String[] names = rows.get(0);
        String[] vals = rows.get(1 + next++ % (rows.size() - 1));
        Map<String, Double> s = new HashMap<>(external);
        for (int i = 0; i < names.length && i < vals.length; i++) {
            if (!vals[i].isEmpty()) {
                s.put(names[i], Double.valueOf(vals[i]));
            }
        }
        return new SampleRecord(s, new HashMap<>(), new HashMap<>());
    }

    private static List<String[]> readFile() throws Exception {
        String file = System.getProperty("cha.clsch.file");
        if (file == null) {
            throw new Exception("setting cha.clsch.file names no sample file");
        }
        return Files.readAllLines(Paths.get(file)).stream()
                .filter(l -> !l.isBlank() && !l.startsWith("#"))
                .map(l -> l.trim().split("\\s*,\\s*", -1)).collect(Collectors.toList());
    }
}
