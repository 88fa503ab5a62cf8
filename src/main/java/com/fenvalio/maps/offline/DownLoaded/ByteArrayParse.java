/*
 * Reads little-endian numbers and fixed-width text fields from a byte array through one cursor,
 * m_ipos. Each getter moves the cursor past the bytes it consumed, so fields must be read in the
 * order they are stored.
 */
package com.fenvalio.maps.offline.DownLoaded;

import java.io.UnsupportedEncodingException;

public class ByteArrayParse {

	byte[] m_data;
	int m_ipos;

	public ByteArrayParse(byte[] sv) {
		m_data = sv;
		m_ipos = 0;
	}

	public short GetShort() {
		// Low byte first: bytes 0x34, 0x12 give 0x34 + 0x12 * 256 = 0x1234.
		short temp = (short) ((m_data[m_ipos] & 0xFF) + ((m_data[m_ipos + 1] & 0xFF) * 256));
		m_ipos += 2;
		return temp;
	}

	public byte GetByte() {
		m_ipos++;
		return m_data[m_ipos - 1];
	}

	public void GetByte(byte[] arr, int iLen) {
		for (int i = 0; i < iLen; i++) {
			arr[i] = m_data[m_ipos++];
		}
	}

	public int Getint() {
		int temp = (int) m_data[m_ipos++] & 0xFF;
		temp = temp + (((int) m_data[m_ipos++] & 0xFF) << 8);
		temp = temp + (((int) m_data[m_ipos++] & 0xFF) << 16);
		temp = temp + (((int) m_data[m_ipos++] & 0xFF) << 24);
		return temp;
	}

	public float GetFloat() {
		int temp = ((m_data[m_ipos + 3] & 0xFF) << 24) + ((m_data[m_ipos + 2] & 0xFF) << 16) + ((m_data[m_ipos + 1] & 0xFF) << 8)
				+ (m_data[m_ipos] & 0xFF);
		m_ipos += 4;
		return Float.intBitsToFloat(temp);
	}

	public String GetString(int len) {
		int ilen = GetStringLen(m_data,len);
		String str = null;
		try {
			str = new String(m_data, m_ipos, ilen,"gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The cursor moves by the whole field width, not the decoded length, so the next read
		// starts at the following field.
		m_ipos += len;
		return str;
	}
	/**
	 * Counts bytes from the cursor up to the first zero, capped at maxlen: "ABC" followed by a
	 * zero in an 8-byte field gives 3.
	 */
	private int GetStringLen(byte[] buffe, int maxlen){
		int ilen = 0;
		for(int i = 0; i < m_data.length; i++){
			if(m_data[m_ipos + i] == 0x00){
				break;
			}
			ilen++;
			if(ilen >= maxlen){
				ilen = maxlen;
				break;
			}
		}
		return ilen;
	}
	
	public String GetUnicodeString(int len) {
		char[] c = new char[len];
		// Each char takes two bytes, so len bytes fill len / 2 chars; trim then drops the zero
		// chars left at the end of the array along with any padding.
		for (int i = 0, iPos = 0; i < len; i += 2, iPos++) {
			c[iPos] = (char) GetShort();
		}

		String name = String.copyValueOf(c).trim();
		return name;
	}

}
