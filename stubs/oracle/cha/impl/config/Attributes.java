// Stand-in for the monitoring host's configuration attribute keys (host API, not served). The
// program only lists them in Project > Settings and keeps their values with the project.
package oracle.cha.impl.config;

public enum Attributes {
    TARGET_NAME(true),
    TARGET_TYPE(true),
    MODEL_VERSION(false);

    private final boolean settableInGUI;

    Attributes(boolean settableInGUI) {
        this.settableInGUI = settableInGUI;
    }

    public boolean isSettableInGUI() {
        return settableInGUI;
    }
}
