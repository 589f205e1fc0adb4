/*
 * Stores a named record that keeps only the names of predicted signals, residual signals and fault
 * detectors, plus an untyped performance statistic. The full constructor reduces each given object
 * to its getName() value, in list order. The setters store the given list itself and the getters
 * return the stored list, so the caller and this object share and can both change the same lists.
 */
package com.solralia.daccess;

import com.solralia.core.FaultDetector;
import com.solralia.core.Namable;
import com.solralia.core.PredictedSignal;
import com.solralia.core.ResidualSignal;

import java.util.ArrayList;

public class CachePhase implements Namable {

	private String name;
	private ArrayList<String> predSigNames;
	private ArrayList<String> resSigNames;
	private ArrayList<String> faultDetNames;
	private Object perfStat;
	
	/**
	 * Leaves every field null, so each list must be set through its setter before a caller reads
	 * it and relies on it being non-null.
	 */
	public CachePhase() {}
	/**
	 * Any null list makes its loop throw a NullPointerException, while an empty list gives an
	 * empty name list; perfStatIn is stored as given.
	 */
	public CachePhase(String nameIn, ArrayList<PredictedSignal> predSigs,
			ArrayList<ResidualSignal> resSigs, ArrayList<FaultDetector> faultDets, Object perfStatIn) {
		this.name = nameIn;
		this.predSigNames = new ArrayList<String>();
		for (PredictedSignal predSig : predSigs) predSigNames.add(predSig.getName());
		this.resSigNames = new ArrayList<String>();
		for (ResidualSignal resSig : resSigs) resSigNames.add(resSig.getName());
		this.faultDetNames = new ArrayList<String>();
		for (FaultDetector faultDet : faultDets) faultDetNames.add(faultDet.getName());
		this.perfStat=perfStatIn;
	}
	
	@Override
	public void setName(String nameIn) {
		this.name = nameIn;
	}
	@Override
	public String getName() {
		return this.name;
	}
	
	public void setPredSigNames(ArrayList<String> predSigNamesIn) {
		this.predSigNames = predSigNamesIn;
	}
	public ArrayList<String> getPredSigNames() {
		return this.predSigNames;
	}
	
	public void setResSigNames(ArrayList<String> resSigNamesIn) {
		this.resSigNames = resSigNamesIn;
	}
	public ArrayList<String> getResSigNames() {
		return this.resSigNames;
	}
	
	public void setFaultDetNames(ArrayList<String> faultDetNamesIn) {
		this.faultDetNames = faultDetNamesIn;
	}
	public ArrayList<String> getFaultDetNames() {
		return this.faultDetNames;
	}
	
	public void setPerfStat(Object perfStatIn) {
		this.perfStat = perfStatIn;
	}
	public Object getPerfStat() {
		return this.perfStat;
	}
	
}
