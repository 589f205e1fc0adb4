/*
 * Base for plug-in fault detectors that turn each incoming sample into a state, found by class
 * name under the plugin.faultdet package and its matching relative directory. It holds shared
 * settings (on/off flag, severity level and one input signal), while subclasses supply the window
 * size, state names, per-sample detection and restart.
 */
package com.solralia.core;

import com.solralia.core.daccess.DataPoint;

import java.io.File;
import java.util.ArrayList;

public abstract class FaultDetector extends Pluggable {
	static {
		// Runs once when the class is loaded, so the Level enum is set up in the toolkit before
		// any detector is created or persisted.
		UserToolkit.fixEnumPersistenceDelegate(Level.class);
	}

	public static enum Level {WARNING, ALARM};
	public static final String PACKAGE = "plugin.faultdet";
	/**
	 * Mirrors PACKAGE as a path below the working directory, e.g. "./plugin/faultdet/" where the
	 * separator is '/'.
	 */
	public static final String DIRECTORY = "." + File.separator +			
			FaultDetector.PACKAGE.replace('.', File.separatorChar) +
			File.separator;

	private boolean enabled = true;
	private FaultDetector.Level level = FaultDetector.Level.ALARM;
	private Signal inputSignal = null;

	public final void setEnabled(boolean enabledIn) {
		this.enabled = enabledIn;
	}
	
	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setLevel(FaultDetector.Level levelIn) {
		this.level = levelIn;
	}
	
	public final FaultDetector.Level getLevel() {
		return this.level;
	}

	/**
	 * Stores the signal without checking it; the declared exception leaves room for overriding
	 * subclasses to reject a binding.
	 */
	public void setInputSignal(Signal inputSignalIn) throws SignalBindingVerifyException {
		this.inputSignal = inputSignalIn;
	}
	public final Signal getInputSignal() {
		return this.inputSignal;
	}

	public abstract boolean isCompatibleInputType(Class<?> inputType);
	public abstract int getWindowSize();
	public abstract ArrayList<String> getStateNames();
	public abstract MState detect(DataPoint sample) throws FaultDetException;
	public abstract void restart();
}
