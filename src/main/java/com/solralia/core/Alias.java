/*
 * A named element with an arbitrary parent object that sorts, compares and hashes by its name
 * alone and can show itself as a Swing tree node. equals treats two aliases with null names as
 * equal and hashCode gives them the same value, keeping the two consistent for hash sets.
 */
package com.solralia.core;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class Alias extends ProjectProcessingHandler implements Namable, Parentable, Comparable<Alias>, Treeable{
    private String name;
    private Object parent;

    private transient DefaultMutableTreeNode currTNode;

    public Alias(){
	
    }


    @Override
    public void setName(String nameIn){
        name=nameIn;
    }

    @Override
    public String getName(){
        return name;
    }

    @Override
    public void setParent(Object parentIn){
        parent=parentIn;
    }

    @Override
    public Object getParent(){
        return parent;
    }

    @Override
    public String toString(){
        return getName();
    }

    @Override
        public int compareTo(Alias alias){
        return toString().compareTo(alias.toString());
    }

    @Override
    public boolean equals(Object obj){
        com.solralia.core.Alias alias=null;
        if (obj instanceof com.solralia.core.Alias){
            alias=(com.solralia.core.Alias)obj;
        }
        if (alias==null){
            return false;
        }

        if (alias.getName() !=null && getName() !=null){
            return getName().equals(alias.getName());
        }
        else{
	    return alias.getName()==null ? getName() ==null : alias.getName().equals(getName());
        }
    }

    @Override
    public int hashCode(){
        int hash = 3;
        // Only name feeds the hash, matching equals; a null name adds 0, giving 3*97 = 291.
        hash = 97 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    
    @Override
    public MutableTreeNode getMutableTreeNode(){
	// The same tree node is reused across calls; its children are cleared each time so the caller
	// rebuilds the subtree without duplicates.
	if (currTNode==null){
	    currTNode=new DefaultMutableTreeNode(this);
	}
	else{
	    currTNode.removeAllChildren();
	}
	
	return currTNode;
    }
}
