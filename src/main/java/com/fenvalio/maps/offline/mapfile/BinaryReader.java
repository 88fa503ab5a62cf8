/*
 * Reads little-endian values from a byte array through a single cursor, posn, which every read
 * advances, so fields must be read in file order.
 */
package com.fenvalio.maps.offline.mapfile;

import java.io.UnsupportedEncodingException;

public class BinaryReader 
{
	byte[] data;
	int posn;

	public BinaryReader(byte[] data) 
	{
		this.data = data; this.posn = 0;
	}

	public short readShort()
	{
		// The bytes 0x34 then 0x12 give 0x1234.
		return (short)((data[posn++] & 0xFF) + ((data[posn++] & 0xFF) * 0x100));
	}
	
	public byte readByte()
	{
		return data[posn++];
	}
	
	public void readBytes(byte[] bybuf, int length)
	{
		for(int i=0; i<length; i++)
			bybuf[i]=data[posn++];
	}
	
	public int readInt()
	{
		byte a = data[posn++];
		byte b = data[posn++];
		byte c = data[posn++];
		byte d = data[posn++];
		return ((a & 0xFF) + ((b & 0xFF) << 8) + ((c & 0xFF) << 16) + ((d & 0xFF) << 24));
	}
	
	public float readFloat()
	{
		float ret =0;
		int val=0;
		val = (data[posn+3]&0x000000FF) << 24;
		val |= (data[posn+2]&0x000000FF) << 16;
		val |= (data[posn+1]&0x000000FF) << 8;
		val |= (data[posn]&0x000000FF);
		ret = Float.intBitsToFloat(val);
		posn+=4;
		
		return ret;
	}
	
	/**
	 * Decodes GB2312 text up to the first zero byte or length bytes, whichever comes first, but
	 * always advances the cursor by the full length. If the charset is unavailable it returns
	 * null.
	 */
	public String readString(int length)
	{
		int len = findStringLength(data, length);
		String re = null;
		try 
		{
			re = new String(data, posn,len,"gb2312");
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		posn+=length;
		return re;
	}
	
	private int findStringLength(byte[] bybuf, int length)
	{
		byte value;
		int len=0;
		for(int i=0; i<bybuf.length; i++)
		{
			value = data[i+posn];
			if(value==0)
				break;
			len++;
			if(len>=length)
			{
				len=length;
				break;
			}
		}
		return len;
	}
	
	/**
	 * length counts bytes and each char takes two, so 256 bytes fill only 128 of the array slots.
	 * The zero chars left over are removed by trim.
	 */
	public String readChars(int length)
	{
		char[] buf = new char[length];
		int count = 0;
		for(int i=0; count < length; i++)
		{
			buf[i]=(char)this.readShort();
			count+=2;
		}
		return String.copyValueOf(buf).trim();
	}
}
