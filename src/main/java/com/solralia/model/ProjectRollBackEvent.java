package com.solralia.model;

import com.solralia.project.model.Project;

public class ProjectRollBackEvent {

	private Project project;
	private long rollBackID; //We will roll back to the project with this id
	private long origID; //the rollback event originated from this project
	
	public ProjectRollBackEvent(final Project proj, final long origIDIn, final long rollBackIDIn) {
		this.project = proj;
		this.rollBackID = rollBackIDIn;
		this.origID = origIDIn;
		if(this.project == null)
			throw new IllegalArgumentException("Null project reference not allowed");
		if(this.origID <= this.rollBackID)
			throw new IllegalArgumentException("Rollback version should be smaller than the orignial/current version");
		
	}

	public Project getProject() {
		return project;
	}

	public long getRollBackID() {
		return rollBackID;
	}

	public long getOrigID() {
		return origID;
	}
	
	
}
