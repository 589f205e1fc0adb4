// Stand-in for the monitoring host's in-process signal crossbar (host API, not served): per signal
// and configuration one source (master) and any number of consumers. A consumer that registers
// gets the last value posted at once; consumers are told when the source leaves.
package oracle.cha.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SignalCrossbarSwitch {

    private static final SignalCrossbarSwitch SWITCH = new SignalCrossbarSwitch();

    private final Map<String, SignalSource> sources = new HashMap<>();
    private final Map<String, Set<SignalConsumer>> consumers = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static SignalCrossbarSwitch getSwitch() {
        return SWITCH;
    }

    private static String key(String signal, int config) {
        return config + ":" + signal;
    }

    public void registerSource(SignalSource source, String signal, int config, Object initialValue)
            throws CrossbarSwitchException, CrossbarMasterExistsException {
        if (source == null || signal == null) {
            throw new CrossbarSwitchException("source and signal required");
        }
        synchronized (this) {
            SignalSource master = sources.get(key(signal, config));
            if (master != null && master != source) {
                throw new CrossbarMasterExistsException("signal " + signal + " [set=" + config + "] has a source");
            }
            sources.put(key(signal, config), source);
        }
        if (initialValue != null) {
            changeSignalValue(source, signal, config, initialValue);
        }
    }

    public void registerConsumer(SignalConsumer consumer, String signal, int config) throws CrossbarSwitchException {
        if (consumer == null || signal == null) {
            throw new CrossbarSwitchException("consumer and signal required");
        }
        Object value;
        synchronized (this) {
            consumers.computeIfAbsent(key(signal, config), k -> new LinkedHashSet<>()).add(consumer);
            value = values.get(key(signal, config));
        }
        if (value != null) {
            consumer.signalValueChanged(signal, config, value);
        }
    }

    public synchronized void deRegisterConsumer(SignalConsumer consumer) throws CrossbarSwitchException {
        boolean found = false;
        for (Set<SignalConsumer> set : consumers.values()) {
            found |= set.remove(consumer);
        }
        if (!found) {
            throw new CrossbarSwitchException("consumer not registered");
        }
    }

    public void changeSignalValue(SignalSource source, String signal, int config, Object value)
            throws CrossbarSwitchException {
        List<SignalConsumer> targets;
        synchronized (this) {
            if (sources.get(key(signal, config)) != source) {
                throw new CrossbarSwitchException("not the source of " + signal + " [set=" + config + "]");
            }
            values.put(key(signal, config), value);
            targets = new ArrayList<>(consumers.getOrDefault(key(signal, config), Set.of()));
        }
        for (SignalConsumer c : targets) {
            c.signalValueChanged(signal, config, value);
        }
    }

    public void postMasterFailedAndDeRegister(SignalSource source) throws CrossbarSwitchException {
        Map<String, List<SignalConsumer>> told = new HashMap<>();
        synchronized (this) {
            sources.entrySet().removeIf(e -> {
                if (e.getValue() != source) {
                    return false;
                }
                values.remove(e.getKey());
                told.put(e.getKey(), new ArrayList<>(consumers.getOrDefault(e.getKey(), Set.of())));
                return true;
            });
        }
        if (told.isEmpty()) {
            throw new CrossbarSwitchException("not a registered source");
        }
        for (Map.Entry<String, List<SignalConsumer>> e : told.entrySet()) {
            int sep = e.getKey().indexOf(':');
            int config = Integer.parseInt(e.getKey().substring(0, sep));
            for (SignalConsumer c : e.getValue()) {
                c.masterFailed(e.getKey().substring(sep + 1), config);
            }
        }
    }
}
