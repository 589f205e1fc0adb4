/*
 * A decision event recording a node's belief before and after a change; toString prints source,
 * previous state and belief, an arrow, then current state and belief as percentages.
 */
package com.solralia.core;

import com.solralia.gui.utils.ProbabilityFormat;

public class BeliefEvent extends DecisionEvent implements Comparable<MEvent>{
    private float prevBelief;
    private float currBelief;

    public BeliefEvent() {
        super();
    }

    public void setPrevBelief(float prevBeliefIn) {
        prevBelief = prevBeliefIn;
    }

    public float getPrevBelief() {
        return prevBelief;
    }

    public void setCurrBelief(float currBeliefIn) {
        currBelief = currBeliefIn;
    }

    public float getCurrBelief() {
        // A NaN current belief, as getBelief returns for an unknown state, is reported as -1,
        // while toString still formats the raw field.
        if (Float.valueOf(currBelief).isNaN()){
            return -1.0F;
        }

        return currBelief;
    }

    
    @Override
        public String toString(){
        StringBuilder sb=new StringBuilder();
        sb.append(getSource()).append(" ").append(getPrevState());
        sb.append(" (Belief= ").append(ProbabilityFormat.formatProbAsPercentage(prevBelief)).append(")");
        sb.append(" --> ").append(getCurrState());
        sb.append(" (Belief= ").append(ProbabilityFormat.formatProbAsPercentage(currBelief)).append(")");
        
        return sb.toString();
    }

}
