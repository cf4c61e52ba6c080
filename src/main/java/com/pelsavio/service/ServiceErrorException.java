package com.pelsavio.service;

//This exception is triggered when the service reports an error code.

public class ServiceErrorException extends Exception
{	

	private static final long serialVersionUID = 8124659478038144570L;

	private int errno;
	private int statusCode;
	
	/**
	 * A statusCode of -1 marks an error built without a separate HTTP status.
	 */
	public ServiceErrorException(int errno)
	{
		super();
		this.statusCode = -1;
		this.errno = errno;
	}
	
	public ServiceErrorException(int errno, int statusCode)	
	{
		super();
		this.errno = errno;
		this.statusCode = statusCode;
	}
	
	/**
	 * errno and statusCode can be read only from within this package.
	 */
	int errno()
	{
		return errno;
	}

	int statusCode()
	{
		return statusCode;
	}
	
}
