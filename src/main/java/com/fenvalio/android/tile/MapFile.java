/*
 * Reads and checks the fixed-layout header of a map tile package file and keeps the decoded fields
 * for the rest of the tile package. readHeader pulls the first 20 KiB in one read, checks a
 * four-byte signature, then decodes fields one after another through a single running offset,
 * storing each through a private setter. The last step sums the 16 KiB that follow the decoded
 * fields and compares the sum with the checksum stored in the header. Fields are stored as parsing
 * goes, so a false return can leave some of them set; the getters return these values or the
 * declared defaults.
 */
package com.fenvalio.android.tile;

import com.fenvalio.android.maps.GeoPoint;

import java.io.File;
import java.io.RandomAccessFile;

public class MapFile {
	/**
	 * The file must be at least this long, and this many bytes after the decoded fields (offset
	 * 744 to 17127) make up the checksum region.
	 */
	private int HEADER_SIZE = 16 * 1024;

	public class IndexEntry {
		public int minCol = 0;
		public int minRow = 0;
		public int maxCol = 0;
		public int maxRow = 0;
		public int tableOffset = 0;
	}

	private int type = 0;
	private GeoPoint center = new GeoPoint(0, 0);
	private int minZoom = 16;
	private int maxZoom = 1;
	private int tileCount = 0;
	private int dataLength = 0;
	private IndexEntry[] entries = null;
	private String filePath = null;
	private String name = null;
	private String fullName = null;

	protected void setZoomRange(int minZoom, int maxZoom) {
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}

	/**
	 * The zoom value is used directly as an index into the 20-entry table; this returns null until
	 * readHeader has stored entries.
	 */
	protected IndexEntry getEntry(int zoom) {
		IndexEntry ie = null;

		if (entries != null)
			ie = entries[zoom];

		return ie;
	}

	protected void setEntries(IndexEntry[] entries) {
		this.entries = entries;
	}

	protected int getMinZoom() {
		return minZoom;
	}

	protected int getMaxZoom() {
		return maxZoom;
	}

	private void setCenter(GeoPoint center) {
		this.center = center;
	}

	protected GeoPoint getCenter() {
		return center;
	}

	private void setType(int tileType) {
		this.type = tileType;
	}

	protected int getType() {
		return type;
	}

	private void setName(String name) {
		this.name = name;
	}

	protected String getName() {
		return name;
	}

	private void setTileCount(int count) {
		tileCount = count;
	}

	protected int getTileCount() {
		return tileCount;
	}

	protected int getDataLength() {
		return dataLength;
	}

	private void setDataLength(int len) {
		this.dataLength = len;
	}

	protected String getFullName() {
		return fullName;
	}

	private void setFullName(String name) {
		fullName = name;
	}

	protected String getFilePath() {
		return filePath;
	}

	private void setFilePath(String path) {
		filePath = path;
	}

	/**
	 * Returns true only when the signature, the "_w" name suffix, the type keyword and the
	 * checksum all pass; any exception, such as NumberFormatException from the ASCII number
	 * fields, is printed and gives false.
	 */
	public boolean readHeader(String fileName) {
		if (fileName == null || fileName.length() == 0)
			return false;

		File headerFile = new File(fileName);
		if (headerFile.length() < HEADER_SIZE)
			return false;

		try {
			// The buffer holds 4 KiB more than HEADER_SIZE, so the checksum loop, which ends at
			// offset 17127, stays inside the array.
			byte[] mapHeader = new byte[HEADER_SIZE + 4 * 1024];
			int pointer = 0;
			RandomAccessFile headerStorage;

			headerStorage = new RandomAccessFile(fileName, "r");
			headerStorage.read(mapHeader);

			if (mapHeader[pointer++] != 'T'
					|| mapHeader[pointer++] != 'D') {
				headerStorage.close();
				return false;
			}
			if (mapHeader[pointer++] != 'T'
					|| mapHeader[pointer++] != 'M') {
				headerStorage.close();
				return false;
			}

			byte[] sbyte = new byte[4];

			// Multi-byte binary fields are little-endian: data length at offset 4 and stored
			// checksum at offset 8.
			sbyte[0] = mapHeader[pointer++];
			sbyte[1] = mapHeader[pointer++];
			sbyte[2] = mapHeader[pointer++];
			sbyte[3] = mapHeader[pointer++];
			this.setDataLength(bytesToInt(sbyte));

			sbyte[0] = mapHeader[pointer++];
			sbyte[1] = mapHeader[pointer++];
			sbyte[2] = mapHeader[pointer++];
			sbyte[3] = mapHeader[pointer++];
			int crc32 = bytesToInt(sbyte);

			// The name is 128 little-endian 16-bit code units (offsets 12 to 267), so the full
			// name keeps any padding characters after the text.
			char[] mapFName = new char[128];
			for (int i = 0, length = mapFName.length; i < length; i++) {
				sbyte[0] = mapHeader[pointer++];
				sbyte[1] = mapHeader[pointer++];
				mapFName[i] = (char) bytesToShort(sbyte);
			}
			String mapFullName = String.copyValueOf(mapFName);
			this.setFullName(mapFullName);

			String[] type = new String[2];
			type = mapFullName.split("\\.");

			// Example: a full name "city_w.vec" splits into "city_w", which passes; a name whose
			// first dot-separated part lacks "_w" also deletes the file from disk.
			if(!type[0].endsWith("_w")) {
				headerStorage.close();
				headerFile.delete();
				return false;
			}
			
			// "vec" is checked before "img", so a name containing both gets type 2.
			if (mapFullName.indexOf("vec") >= 0)
				this.setType(2);
			else if (mapFullName.indexOf("img") >= 0)
				this.setType(1);
			else {
				headerStorage.close();
				return false;
			}
			// The short name is the text before the first underscore; "city_w.vec" gives "city".
			this.setName(mapFullName.substring(0, mapFullName.indexOf("_")));

			sbyte[0] = mapHeader[pointer++];
			sbyte[1] = mapHeader[pointer++];
			// The maximum zoom is stored before the minimum, at offsets 268 and 270.
			short maxZoom = bytesToShort(sbyte);

			sbyte[0] = mapHeader[pointer++];
			sbyte[1] = mapHeader[pointer++];
			short minZoom = bytesToShort(sbyte);

			this.setZoomRange(minZoom, maxZoom);

			// Longitude (X) and latitude (Y) are 32 ASCII characters each, parsed as text by
			// Double.parseDouble.
			char[] cx = new char[32];
			char[] cy = new char[32];
			for (int i = 0; i < cx.length; i++) {
				cx[i] = (char) mapHeader[pointer++];
			}
			for (int i = 0; i < cy.length; i++) {
				cy[i] = (char) mapHeader[pointer++];
			}
			double X = Double.parseDouble(String.copyValueOf(cx));
			double Y = Double.parseDouble(String.copyValueOf(cy));
			// Latitude is passed first and both are scaled to millionths of a degree, so X 116.5
			// becomes 116500000.
			GeoPoint center = new GeoPoint((int) (Y * 1E6), (int) (X * 1E6));
			this.setCenter(center);

			char[] ctileCount = new char[8];
			for (int i = 0; i < 8; i++) {
				ctileCount[i] = (char) mapHeader[pointer++];
			}
			// The tile count is 8 ASCII digits at offsets 336 to 343; the 20 index entries of 20
			// bytes each then fill offsets 344 to 743.
			int tileCount = Integer.parseInt(String.copyValueOf(ctileCount));
			this.setTileCount(tileCount);

			// Each entry is five little-endian ints in the order minCol, maxCol, minRow, maxRow,
			// tableOffset, which differs from the field declaration order.
			IndexEntry[] entries = new MapFile.IndexEntry[20];
			for (int i = 0, length = entries.length; i < length; i++) {
				entries[i] = new MapFile.IndexEntry();
				sbyte[0] = mapHeader[pointer++];
				sbyte[1] = mapHeader[pointer++];
				sbyte[2] = mapHeader[pointer++];
				sbyte[3] = mapHeader[pointer++];
				entries[i].minCol = bytesToInt(sbyte);

				sbyte[0] = mapHeader[pointer++];
				sbyte[1] = mapHeader[pointer++];
				sbyte[2] = mapHeader[pointer++];
				sbyte[3] = mapHeader[pointer++];
				entries[i].maxCol = bytesToInt(sbyte);

				sbyte[0] = mapHeader[pointer++];
				sbyte[1] = mapHeader[pointer++];
				sbyte[2] = mapHeader[pointer++];
				sbyte[3] = mapHeader[pointer++];
				entries[i].minRow = bytesToInt(sbyte);

				sbyte[0] = mapHeader[pointer++];
				sbyte[1] = mapHeader[pointer++];
				sbyte[2] = mapHeader[pointer++];
				sbyte[3] = mapHeader[pointer++];
				entries[i].maxRow = bytesToInt(sbyte);

				sbyte[0] = mapHeader[pointer++];
				sbyte[1] = mapHeader[pointer++];
				sbyte[2] = mapHeader[pointer++];
				sbyte[3] = mapHeader[pointer++];
				entries[i].tableOffset = bytesToInt(sbyte);
			}
			this.setEntries(entries);

			int crc = 0;

			// 计算校验和
			for (int i = 0; i < HEADER_SIZE; i++, pointer++) {
				// Each byte is added as an unsigned value 0 to 255, so the sum is at most 16384 ×
				// 255 = 4177920 and fits in an int.
				if (mapHeader[pointer] < 0)
					crc += (256 + mapHeader[pointer]);
				else
					crc += mapHeader[pointer];
			}

			headerFile = null;
			this.setFilePath(fileName);

			headerStorage.close();
			
			if( crc32 != crc )
				return false;
			else
				return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Combines four bytes little-endian after lifting each to 0..255; bytes 0x10 0x27 0x00 0x00
	 * give 10000, and a top byte of 0x80 or more makes the result negative.
	 */
	private int bytesToInt(byte[] sbyte) {
		int value;
		short[] b = new short[4];

		for (int i = 0; i < 4; i++) {
			if (sbyte[i] < 0)
				b[i] = (short) (256 + sbyte[i]);
			else
				b[i] = (short) sbyte[i];
		}
		value = (b[0] + (b[1] << 8) + (b[2] << 16) + (b[3] << 24));

		return value;
	}

	/**
	 * Little-endian like bytesToInt, then narrowed to short, so 0xFF 0xFF gives -1.
	 */
	private short bytesToShort(byte[] sbyte) {
		short value;
		short[] b = new short[2];

		if (sbyte[0] < 0)
			b[0] = (short) (256 + sbyte[0]);
		else
			b[0] = (short) sbyte[0];

		if (sbyte[1] < 0)
			b[1] = (short) (256 + sbyte[1]);
		else
			b[1] = (short) sbyte[1];

		value = (short) (b[0] + (b[1] << 8));

		return value;
	}
}
