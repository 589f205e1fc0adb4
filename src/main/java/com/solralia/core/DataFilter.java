/*
 * Base for pluggable filters over data points: each has an enable flag, on by default, and
 * subclasses report their input signals and window size, decide per point whether it is filtered,
 * and reset their state through restart.
 */
package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

import java.util.ArrayList;

public abstract class DataFilter extends Pluggable{
    private boolean enabled=true;

    public DataFilter(){
    }

    public final void setEnabled(boolean enabledIn){
        enabled=enabledIn;
    }

    public final boolean isEnabled(){
        return enabled;
    }

    public abstract ArrayList<Signal> getInputSignals();

    public abstract int getWindowSize();

    public abstract boolean isFiltered(DataPoint point);

    public abstract void restart();

}
