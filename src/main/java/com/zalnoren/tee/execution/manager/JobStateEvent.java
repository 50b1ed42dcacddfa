/*
 * Wraps a Job as a TestEvent so listeners learn of its state changes; a null job is rejected.
 */
package com.zalnoren.tee.execution.manager;

public class JobStateEvent implements TestEvent{

	private final Job job;
	
	public JobStateEvent(Job job) {
		if(job == null)
			throw new NullPointerException("job");
		this.job = job;
	}
	
	public Job getJob() {
		return job;
	}
	
}
