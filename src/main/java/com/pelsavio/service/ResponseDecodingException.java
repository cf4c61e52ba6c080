package com.pelsavio.service;

//This exception is triggered if the format of response can
//not be decoded successfully.
public class ResponseDecodingException extends Exception
{	

	private static final long serialVersionUID = -5980060537903921892L;

	/**
	 * These constructors mirror Exception's. The Throwable form keeps the decoding failure as the
	 * cause.
	 */
	public ResponseDecodingException()
	{
		super();
	}
	
	public ResponseDecodingException(String reason)
	{
		super(reason);
	}
	
	public ResponseDecodingException(Throwable e)
	{
		super(e);
	}
	
}
