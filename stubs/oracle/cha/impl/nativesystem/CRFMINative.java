// Stand-in for the monitoring host's native (JNI) OS metric sampler (host API, not served). It
// samples this machine from /proc. getSample() blocks until the next multiple of the sample
// interval, setting cha.crfmi.interval.msec (Java system property, default 5000).
package oracle.cha.impl.nativesystem;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CRFMINative {

    private final ArrayList<String> signals = new ArrayList<>();
    private long[] lastCpu;
    private long lastMsec;
    private double numPcpus;

    public void initContext() throws Exception {
        Set<String> cores = new HashSet<>();
        String phys = "";
        for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo"))) {
            if (line.startsWith("physical id")) {
                phys = line.substring(line.indexOf(':') + 1).trim();
            } else if (line.startsWith("core id")) {
                cores.add(phys + "/" + line.substring(line.indexOf(':') + 1).trim());
            }
        }
        numPcpus = cores.isEmpty() ? Runtime.getRuntime().availableProcessors() : cores.size();
        lastCpu = cpuTimes(Files.readAllLines(Paths.get("/proc/stat")));
        lastMsec = System.currentTimeMillis();
    }

    public void exitContext() throws Exception {
        lastCpu = null;
    }

    public void clearSignals() throws Exception {
        signals.clear();
    }

    /** Adds a signal to the stream list (called by the signal configurator). */
    public void addSignal(String signal) {
        signals.add(signal);
    }

    public ArrayList<String> getStreamList() throws Exception {
        return new ArrayList<>(signals);
    }

    public SampleRecord getSample() throws Exception {
        if (lastCpu == null) {
            throw new IllegalStateException("context not initialised");
        }
        long interval = Long.getLong("cha.crfmi.interval.msec", 5000);
        long now = System.currentTimeMillis();
        Thread.sleep((now / interval + 1) * interval - now);
        now = System.currentTimeMillis();

        Map<String, Double> s = new HashMap<>();
        s.put("tstamp", now / 1000.0);
        List<String> stat = Files.readAllLines(Paths.get("/proc/stat"));
        long[] cpu = cpuTimes(stat);
        double total = Math.max(1, cpu[0] - lastCpu[0]);
        s.put("cpu_usage", 100 * (total - (cpu[1] - lastCpu[1]) - (cpu[2] - lastCpu[2])) / total);
        s.put("cpu_iowait", 100 * (cpu[2] - lastCpu[2]) / total);
        s.put("num_cpus", (double) stat.stream().filter(l -> l.matches("cpu\\d+ .*")).count());
        s.put("num_pcpus", numPcpus);
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] f = line.split("[:\\s]+");
            String name = f[0].equals("MemTotal") ? "physmem_total" : f[0].equals("MemAvailable")
                    ? "physmem_available" : f[0].equals("SwapFree") ? "swap_free" : null;
            if (name != null) {
                s.put(name, Double.valueOf(f[1]));
            }
        }
        String[] load = Files.readAllLines(Paths.get("/proc/loadavg")).get(0).split("[\\s/]+");
        s.put("load_avg", Double.valueOf(load[0]));
        s.put("num_procs", Double.valueOf(load[4]));

        Map<String, Double> statistics = new HashMap<>();
        statistics.put("interval_sec", (now - lastMsec) / 1000.0);
        Map<String, Map<String, Object>> details = new HashMap<>();
        details.put("node", new HashMap<>(Map.of("hostname", InetAddress.getLocalHost().getHostName())));
        lastCpu = cpu;
        lastMsec = now;
        return new SampleRecord(s, statistics, details);
    }

    /** @return total, idle and iowait jiffies of the "cpu" line */
    private static long[] cpuTimes(List<String> stat) {
        String[] f = stat.get(0).trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < f.length; i++) {
            total += Long.parseLong(f[i]);
        }
        return new long[] {total, Long.parseLong(f[4]), Long.parseLong(f[5])};
    }
}
