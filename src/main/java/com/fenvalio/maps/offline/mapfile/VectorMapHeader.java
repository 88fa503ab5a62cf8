/*
 * Checks a vector map file by its 96-byte header and reads its name, code, description,
 * world-coordinate origin and bounds. size is set to the file length before any check passes.
 */
package com.fenvalio.maps.offline.mapfile;

import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.io.RandomAccessFile;

public class VectorMapHeader {
	private final static int HEADER_SIZE = 96;	/** Header总大小	*/
	private final static int MAGIC_LENGTH = 8;	/** MAGIC的总长度	*/
	private final static int SHORT_TEXT_LENGTH = 16;	/** 短文本字符串总长度	*/
	private final static int CODE_LENGTH = 16;	/** 地图编号的Buffer大小	*/
	private final static int LONG_TEXT_LENGTH = 32;	/** 长文本字符串总长度	*/

	public String magic;			/** MAGIC		*/
	public String name;				/** 地图名称		*/
	public String code;				/** 地图编号		*/
	public String description;		/** 地图说明		*/
	public PointF origin = new PointF();	/** 世界坐标原点	*/
	public RectF bounds = new RectF();		/** 世界坐标范围	*/
	public long size;				/** 地图文件大小	*/
	
	protected boolean readHeader(String fileName) {
		File file = new File(fileName);
		if (!file.exists())
			return false;
		size = file.length();
		if (size < HEADER_SIZE)
			return false;
		
		try {
			// The fields fill the header exactly: 8 + 16 + 16 + 32 bytes of text plus six 4-byte
			// floats make 96.
			byte[] b = new byte[HEADER_SIZE];
			RandomAccessFile ra = new RandomAccessFile(fileName, "r");
			ra.read(b);
			BinaryReader br = new BinaryReader(b);
			magic = br.readString(MAGIC_LENGTH);
			// The magic field is cut at its first zero byte, so the seven-character "TDTVMap" must
			// be followed by a zero within its 8 bytes.
			if (magic.equals("TDTVMap") == false) {
				ra.close();
				return false;
			}
			name = br.readString(SHORT_TEXT_LENGTH);
			code = br.readString(CODE_LENGTH);
			description = br.readString(LONG_TEXT_LENGTH);
			origin.x = br.readFloat();
			origin.y = br.readFloat();
			bounds.left = br.readFloat();
			bounds.bottom = br.readFloat();
			bounds.right = br.readFloat();
			bounds.top = br.readFloat();
			ra.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
