/*
 * Defines the base for plugin models that turn input signals into output data streams, and builds
 * their tree view. getMutableTreeNode takes the node from the superclass and appends an "Input
 * Signals" group and an "Output Streams" group. Each group is filled from the abstract
 * getInputSignals and getDataStreams. predict is the per-point hook a subclass must supply.
 */
package com.solralia.core;

import com.solralia.core.daccess.DataPoint;
import com.solralia.core.daccess.DataStream;

import java.io.File;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * This class allows for transformation of input datasources/signals into (output) analytic signals.
 */
public abstract class PredictiveModel extends Pluggable {

	public static final String PACKAGE = "plugin.predmodel";
	/**
	 * For PACKAGE "plugin.predmodel" on a system whose separator is '/', DIRECTORY is
	 * "./plugin/predmodel/".
	 */
	public static final String DIRECTORY = "."+File.separator+PACKAGE.replace('.', File.separatorChar)+File.separator;

	@Override
	public MutableTreeNode getMutableTreeNode() {
		DefaultMutableTreeNode currTNode = (DefaultMutableTreeNode)super.getMutableTreeNode();
		ArrayList<Signal> inSigs = getInputSignals();
		// A null or empty list adds no group node at all, and a null entry inside a list shows as
		// "N/A".
		if(inSigs != null && inSigs.size()>0){
			DefaultMutableTreeNode inSigGroupNode;
			currTNode.add(inSigGroupNode = new DefaultMutableTreeNode("Input Signals"));
			for(int i = 0; i<inSigs.size(); ++i){
				Signal sig =  inSigs.get(i);
				inSigGroupNode.add(new DefaultMutableTreeNode(sig != null ? sig : "N/A"));
			}
		}
		ArrayList<DataStream> dStreams = getDataStreams();
		if(dStreams != null && dStreams.size()>0){
			DefaultMutableTreeNode dStreamGroupNode;
			currTNode.add(dStreamGroupNode = new DefaultMutableTreeNode("Output Streams"));
			for(int i = 0; i<dStreams.size(); ++i){
				DataStream stream =  dStreams.get(i);
				dStreamGroupNode.add(new DefaultMutableTreeNode(stream != null ? stream : "N/A"));
			}
		}
		return currTNode;
	}

	public abstract ArrayList<Signal> getInputSignals();
	public abstract ArrayList<DataStream> getDataStreams();
	public abstract DataPoint predict(DataPoint consequent) throws PredModelException;
}
