/*
 * Serializable holder pairing a job's result with its job ID, read back from a Bundle under the
 * key job_result.
 */
package com.pelsavio.service;

import android.os.Bundle;

import java.io.Serializable;

public class JobResult<T> implements Serializable{
	private static final long serialVersionUID = -9208771810272561455L;
	
	public T result;
	public String jobID;

	public static JobResult<?> getJobResult(Bundle b) {
		if(b == null) {
			return null;
		}
		
		JobResult<?> result = (JobResult<?>) b.get("job_result");
		return result;
	}

}
