/*
 * Stores a subclass's settings as one JSON object in a file named after the instance, under the
 * device data directory. Construction reads the file at once and passes the parsed object to the
 * subclass's load. write has the subclass save into a fresh object and then overwrites the file.
 * Writes are gated by canWrite, which starts false and changes through pause and unpause, and a
 * pending write is flushed as soon as writing is allowed.
 */
package com.ralvolio.UCMobile.settings;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class SettingsObject
{
	protected String meNome;
	protected boolean canWrite = false;
	protected boolean writePending = false;

	/**
	 * read runs inside this constructor, so a subclass's load is called before the subclass's own
	 * field initializers and constructor body have run.
	 */
	public SettingsObject( String nome )
	{
		this.meNome = nome;
		read();
	}

	public SettingsObject()
	{
		meNome = this.getClass().getSimpleName();
		read();
	}

	protected String getPath()
	{
		String dir = Environment.getDataDirectory().getAbsolutePath();
		// The name is placed inside the data directory.
		return dir + "/" + meNome;
	}

	public void pause()
	{
		pause( true );
	}

	public void unpause()
	{
		pause( false );
	}

	/**
	 * Passing false allows writing and flushes a pending write; passing true only blocks later
	 * writes.
	 */
	public void pause( boolean b )
	{
		this.canWrite = !b;
		if( writePending && canWrite )
		{
			write();
		}
	}

	protected abstract void load( JSONObject json );

	protected abstract void save( JSONObject json );

	protected void read()
	{
		BufferedReader inputStream = null;
		FileReader fileReader = null;
		try
		{
			fileReader = new FileReader( getPath() );
			inputStream = new BufferedReader( fileReader );
			StringBuilder jsonStr = new StringBuilder();
			String read;
			while( (read = inputStream.readLine()) != null )
			{
				jsonStr.append( read );
			}
			// An empty file leaves load uncalled, while a missing file or bad JSON throws and is
			// only logged, so the subclass keeps whatever values it had.
			if( jsonStr.length() > 0 )
			{
				JSONTokener tokener = new JSONTokener( jsonStr.toString() );
				JSONObject json = new JSONObject( tokener );
				load( json );
			}
		} catch( Exception e )
		{
			Log.e( meNome, "read() exception ", e );
		} finally
		{
			// Closing the BufferedReader also closes the FileReader, so the FileReader is closed
			// directly only when wrapping it failed.
			if( inputStream != null )
			{
				try
				{
					inputStream.close();
				} catch( Exception e )
				{
				}
			} else if( fileReader != null )
			{
				try
				{
					fileReader.close();
				} catch( Exception e )
				{
				}
			}
		}
	}

	protected void write()
	{
		if( !this.canWrite )
			return;

		// The pending flag is cleared before saving, so a failed write is logged and not tried
		// again.
		this.writePending = false;
		JSONObject json = new JSONObject();
		save( json );

		BufferedWriter out = null;
		try
		{
			// the whole file is read back as a single JSON object, so it is overwritten
			FileWriter fileWriter = new FileWriter( getPath() );
			out = new BufferedWriter( fileWriter );
			out.write( json.toString() );
		} catch( Exception e )
		{
			Log.e( meNome, "write() exception ", e );
		} finally
		{
			if( out != null )
			{
				try
				{
					out.close();
				} catch( Exception e )
				{
				}
			}
		}
	}
}
