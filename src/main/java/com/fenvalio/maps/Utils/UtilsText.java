/*
 * Reads a whole text source into one string, choosing the charset from a byte-order mark at the
 * start and falling back to GBK. The File overload opens a buffered stream and hands it to the
 * BufferedInputStream overload, and the InputStream overload repeats the same detection for any
 * stream. Each line gets a trailing newline; read errors are printed, and the text gathered so far
 * is returned.
 */
package com.fenvalio.maps.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UtilsText 
{
	public static String convertCodeAndGetText( String strfilepath ) 
	{
		String text = "";
		File file = new File( strfilepath );
		try {
			FileInputStream fis = new FileInputStream( file );
			BufferedInputStream in = new BufferedInputStream( fis );
			// Overload resolution picks the BufferedInputStream version here. A missing file is
			// printed and an empty string is returned.
			return convertCodeAndGetText( in );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return text;
	}
	
	public static String convertCodeAndGetText( BufferedInputStream ioStream ) 
	{
		String text = "";
		
		if ( ioStream == null )
		{
			return text;
		}
		
		try {
			BufferedInputStream in = ioStream;
			// Marking before the three-byte peek and resetting after it makes the reader start
			// again from the first byte, so the mark bytes are decoded too.
			in.mark( 4 );
			byte[] first3bytes = new byte[3];
			in.read( first3bytes );
			in.reset( );
			
			BufferedReader reader;
			
			if (first3bytes[0] == (byte)0xef && first3bytes[1] == (byte)0xbb && first3bytes[2] == (byte)0xbf)
			{
				reader = new BufferedReader( new InputStreamReader( in, "utf-8" ) );
			} 
			else if (first3bytes[0] == (byte)0xff && first3bytes[1] == (byte)0xfe) 
			{
				reader = new BufferedReader(new InputStreamReader( in, "unicode" ) );
			} 
			else if (first3bytes[0] == (byte)0xfe && first3bytes[1] == (byte)0xff) 
			{
				reader = new BufferedReader(new InputStreamReader( in, "utf-16be" ) );
			} 
			else if (first3bytes[0] == (byte)0xff && first3bytes[1] == (byte)0xff) 
			{
				reader = new BufferedReader(new InputStreamReader( in, "utf-16le" ) );
			} 
			else 
			{
				// A stream shorter than three bytes leaves zeros in first3bytes and ends up here.
				reader = new BufferedReader( new InputStreamReader(in, "GBK" ) );
			}
			
			String str = reader.readLine( );
			
			while ( str != null ) 
			{
				// A newline is added after every line, so "a" with no final newline becomes "a\n".
				text = text + str + "\n";
				str = reader.readLine( );
			}
			reader.close( );
		
		} catch ( FileNotFoundException e ) 
		{
			e.printStackTrace();
		} 
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return text;
	}
	
	public static String convertCodeAndGetText( InputStream ioStream ) {
		String text = "";
		if ( ioStream == null )
			return text;
		try {
			InputStream in = ioStream;
			// On a stream that does not support mark, reset throws IOException; it is caught below
			// and the result stays empty.
			in.mark( 4 );
			byte[] first3bytes = new byte[ 3 ];
			in.read( first3bytes );
			in.reset();
			
			BufferedReader reader;
			
			if (first3bytes[0] == (byte) 0xef && first3bytes[1] == (byte) 0xbb && first3bytes[2] == (byte) 0xbf)
			{
				reader = new BufferedReader( new InputStreamReader( in, "utf-8") );
			}
			else if (first3bytes[0] == (byte) 0xff && first3bytes[1] == (byte) 0xfe) 
			{
				reader = new BufferedReader( new InputStreamReader( in, "unicode" ) );
			}
			else if (first3bytes[0] == (byte) 0xfe && first3bytes[1] == (byte) 0xff)
			{
				reader = new BufferedReader( new InputStreamReader( in, "utf-16be" ) );
			}
			else if (first3bytes[0] == (byte) 0xff && first3bytes[1] == (byte) 0xff)
			{
				reader = new BufferedReader( new InputStreamReader( in, "utf-16le" ) );
			}
			else 
			{
				reader = new BufferedReader( new InputStreamReader( in, "GBK" ) );
			}
			
			String str = reader.readLine();
			
			while ( str != null ) 
			{
				text = text + str + "\n";
				str = reader.readLine();
			}
			reader.close();
			
		} 
		catch ( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch ( IOException e )
		{
			e.printStackTrace();
		}
		return text;
	}
}
