// Stand-in for the monitoring host's signal configurator (host API, not served): loads the signals
// of a rule set into a sampler. Rule sets are properties "crfmi.<n>" and "clsch.<n>" (comma
// separated signal names; rule set 0 serves unknown ones) read from the properties file named by
// the setting cha.signals.file (Java system property), else the defaults below. Without a
// clsch rule set the database sampler keeps the signals of its sample file.
package oracle.cha.util;

import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Properties;

import oracle.cha.impl.nativesystem.CLSCHNative;
import oracle.cha.impl.nativesystem.CRFMINative;

public class SignalConfigurator {

    private static final String DEFAULTS = "crfmi.0=cpu_usage,cpu_iowait,load_avg,num_procs,"
            + "physmem_total,physmem_available,swap_free,num_cpus,num_pcpus\n";

    public void readSignals(CRFMINative crfmi, int ruleSet) throws Exception {
        for (String s : signals("crfmi", ruleSet)) {
            crfmi.addSignal(s);
        }
    }

    public void readSignals(CLSCHNative clsch, int ruleSet) throws Exception {
        for (String s : signals("clsch", ruleSet)) {
            clsch.addSignal(s);
        }
    }

    private static String[] signals(String kind, int ruleSet) throws Exception {
        Properties p = new Properties();
        String file = System.getProperty("cha.signals.file");
        try (Reader r = file == null ? new StringReader(DEFAULTS) : new FileReader(file)) {
            p.load(r);
        }
        String list = p.getProperty(kind + "." + ruleSet, p.getProperty(kind + ".0", ""));
        return list.isBlank() ? new String[0] : list.trim().split("\\s*,\\s*");
    }
}
