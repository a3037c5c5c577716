/*
 * Wraps a MIDP RecordStore so that callers only ever see IOException. Both static methods and
 * every instance method forward to the platform store and turn any exception into a new
 * IOException. Open a store with openRecordStore, use the record methods, then call
 * closeRecordStore; deleteRecordStore works by name without an instance.
 */
package com.ralvidor.util;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RalvidorRecordStore {

	/**
	 * Every instance method delegates to this store. If it is null, each call ends in IOException.
	 */
	private RecordStore theRecordStore;
	
	public static RalvidorRecordStore openRecordStore(String name,
			boolean createIfNecessary) throws IOException {
		try
		{
		return new RalvidorRecordStore(RecordStore.openRecordStore(name,createIfNecessary));
		}
		catch(Exception e)
		{
			// The caught exception is not chained, so callers receive an IOException with no
			// message or cause.
			throw new IOException();
		}
	}
	
	public static void deleteRecordStore(String name) throws IOException
	{
		try
		{
		RecordStore.deleteRecordStore(name);
		}
		catch(Exception e)
		{
			throw new IOException();
		}
	}
	/**
	 * Does no checks and catches nothing. openRecordStore passes the opened platform store here.
	 */
	public RalvidorRecordStore(RecordStore store) {
		theRecordStore = store;
	}
    
	public void closeRecordStore() throws IOException
	{
		try
		{
		theRecordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			throw new IOException();
		}
	}
	
	public byte[] getRecord(int recordId) throws IOException
	{
		try
		{
		return theRecordStore.getRecord(recordId);
		}
		catch(Exception e)
		{
			throw new IOException();
		}
	}
	/**
	 * Copies the record into buffer from offset and returns the number of bytes copied.
	 */
	public int getRecord(int recordId, byte[] buffer, int offset)throws IOException
	{
		try
		{
		return theRecordStore.getRecord(recordId,buffer,offset);
		}
		catch(Exception e)
		{
			throw new IOException();
		}
	}
	
	public int getNumRecords()throws IOException
	{
		try
		{
		return theRecordStore.getNumRecords();
		}
		catch(Exception e)
		{
			throw new IOException();
		}
	}
	
	public int addRecord(byte[] data, int offset, int numBytes)throws IOException
	{
		try
		{
		return theRecordStore.addRecord(data,offset,numBytes);
		}
		catch(Exception e)
		{
			throw new IOException();
		}
	}
	
	/**
	 * Returns the ID that the next addRecord call would be given.
	 */
	public int getNextRecordID() throws IOException
	{
		
		try
		{
		return theRecordStore.getNextRecordID();
		}
		catch(Exception e)
		{
			throw new IOException();
		}
		
	}
	
	public void deleteRecord(int id)throws IOException
	
	{
		
		try
		{
		theRecordStore.deleteRecord(id);
		}
		catch(Exception e)
		{
			throw new IOException();
		}
	}
	
	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws IOException
	{
		try
		{
		theRecordStore.setRecord(recordId,newData,offset,numBytes);
		}
		catch(Exception e)
		{
			throw new IOException();
		}
	}
	
	
}
