package com.fenvalio.android.tile;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class TileFileStore {
	public static class IndexBounds {
		public int offset1, length1;
		public int offset2, length2;
	} ;

	/**
	 * 根据参数在地图缓存中查找
	 * @param list
	 * @param zoom
	 * @param x
	 * @param y
	 * @param src
	 * @param dst
	 * @param imagePath 用于判断map压缩包地图数据都存在，如果不存在，则认为不存在
	 * @return
	 */
	public static MapFile findTile(ArrayList<MapFile> list, int zoom, int x, int y, int src, int dst, String imagePath) {
		if (list == null || list.size() == 0)
			return null;

		MapFile file = null ;
		for (int i=0; i<list.size(); i++) {
			file = list.get(i) ;
			// Entries are indexed by zoom-1. minCol..maxCol is the column range and
			// minRow..maxRow the row range.
			MapFile.IndexEntry bound = file.getEntry(zoom-1);
			if (bound == null) continue ;

			if (bound.minCol > x || bound.maxCol < x || bound.minRow > y || bound.maxRow < y)
				continue ;
			if (file.getType() != packageType(src))
				continue;

			// Without imagePath, the first file matching range and source is returned. With it, a
			// file is returned only if saveTile writes more than 0 bytes to disk.
			if (imagePath == null) {
				return file;
			}

			// 判断其他数据是否存在, 假如不存在这认为此包不存在
			int nRet = saveTile(
					imagePath, 
					zoom, x, y, 
					src, dst, 
					file);
			if (nRet > 0) {
				return file ;
			}
		}

		return null ;
	}

	/**
	 * 将数据写入文件
	 * @param szPath 文件路径, 以.map结尾时直接使用; 否则按格式生成
	 * @param zoom
	 * @param x
	 * @param y
	 * @param src 图源
	 * @param dst 数据类型
	 * @param file 压缩包对象
	 * @return -1 - 失败, 0 - 没有数据, 其他 - 写入的字节数
	 */
	public static int saveTile(String szPath, int zoom, int x, int y, int src, int dst, MapFile file) {
		// dst above 2 is rejected.
		if (dst > 2 || file == null)
			return -1;

		MapFile.IndexEntry bound = file.getEntry(zoom-1);
		if (bound == null) return -1;
		
		// Accepted only when getMaxZoom() <= zoom <= getMinZoom().
		if (zoom < file.getMaxZoom() || zoom > file.getMinZoom())
			return -1; // 不满足缩放等级
		if (bound.maxCol < x || bound.minCol > x || bound.maxRow < y || bound.minRow > y)
			return -1; // 不满足投影坐标所对应的行列号
		if (file.getType() != packageType(src))
			return -1; // 图源不一致

		String fileName = null;
		if (szPath.endsWith(".map")) {
			fileName = szPath;
		} else {
			fileName = TileManager.buildTilePath(x, y, zoom, src, dst);
		}

		byte[] image = readTile(zoom, x, y, src, dst, file);
		if (image == null)
			return 0;
		
		RandomAccessFile rFile = null ;
		try {
			File mFile = new File(fileName) ;
			// An existing file is never overwritten; it returns -1.
			if (mFile.exists()) {
				return -1;
			}
			
			boolean bRet = mFile.createNewFile();
			if (bRet == false) {
				return -1;
			}
			
			rFile = new RandomAccessFile(fileName, "rw") ;
			rFile.write(image);
			rFile.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Returns the tile length even if the write threw.
		return image.length;
	}

	/** The package type holding a source's tiles, as readTile maps it: 4 is in image (1), 5 in vector (2) packages. */
	private static int packageType(int src) {
		return src == 4 ? 1 : src == 5 ? 2 : src;
	}

	/**
	 * 读取地图图块数据
	 * @param zoom
	 * @param x
	 * @param y
	 * @param src
	 * @param dst
	 * @param file
	 * @return 图块数据，没有数据或出错时返回null
	 */
	public static byte[] readTile(int zoom, int x, int y, int src, int dst, MapFile file) {
		int srcType = -1;
		// Sources 1 and 4 map to 1, sources 2 and 5 to 2, and any other source stays -1.
		if (src == 1 || src == 4) srcType = 1 ;
		
		if (src == 2 || src == 5) srcType = 2 ;
		
		if (file == null) return null ;
		
		MapFile.IndexEntry bound = file.getEntry(zoom-1);
		if (bound == null) return null ;
		
		if (zoom < file.getMaxZoom() || zoom > file.getMinZoom())
			return null ; // 不满足缩放等级
		if (bound.maxCol < x || bound.minCol > x || bound.maxRow < y || bound.minRow > y)
			return null ; // 不满足投影坐标所对应的行列号
		if (file.getType() != srcType) 
			return null ;

		try {
			File mapFile = new File(file.getFilePath()) ;
			IndexBounds info = new IndexBounds() ;
			RandomAccessFile rFile = new RandomAccessFile(mapFile, "r") ;
			MapFile.IndexEntry b1 = file.getEntry(zoom-1);
			// Row-major index into 16-byte entries starting at tableOffset. For example, columns
			// 10..13 and first row 20 put tile (12,21) at 1*4+2 = 6, byte tableOffset+96.
			int entryIndex = ((y-b1.minRow) * (b1.maxCol-b1.minCol+1)) + (x-b1.minCol);
			rFile.seek(b1.tableOffset + entryIndex * 16) ;
			byte [] entry = new byte[16] ;
			rFile.read(entry) ;
			info.offset1 = bytesToInt(new byte[]{entry[0], entry[1], entry[2], entry[3]}) ;
			info.length1 = bytesToInt(new byte[]{entry[4], entry[5], entry[6], entry[7]}) ;
			info.offset2 = bytesToInt(new byte[]{entry[8], entry[9], entry[10], entry[11]}) ;
			info.length2 = bytesToInt(new byte[]{entry[12], entry[13], entry[14], entry[15]}) ;
			
			byte[] image = null ;
			// dst 1 reads the offset/length pair at bytes 0..7, others the pair at 8..15. A length
			// of 0 means no data and gives null.
			if (dst != 1) {
				if (info.length2 != 0) {
					rFile.seek(info.offset2) ;
					image = new byte[info.length2] ;
				}
			} else if (info.length1 != 0) {
				rFile.seek(info.offset1) ;
				image = new byte[info.length1] ;
			}

			if (image != null) {
				// A short read gives null.
				if (rFile.read(image) != image.length) {
					image = null ;
				}
			}
			
			rFile.close() ;
			return image ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null ;
	}
	/**
	 * Little-endian. {0x10,0x27,0,0} gives 10000.
	 */
	private static int bytesToInt(byte[] data)
	{
		short[] b = new short[4];
		for(int i=0; i<4; ++i)
		{
			if(data[i]>=0)
				b[i] = data[i];
			else
				b[i] = (short)(256+data[i]);
		}
		int size = b[0]+(b[1]<<8)+(b[2]<<16)+(b[3]<<24);
		return size;
	}
}
