package com.fenvalio.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.fenvalio.android.tile.ServiceUrls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * This object is passed to the engine through AndroidJni.initcallback. Labels and POI icons are
 * drawn into labelBitmap, which MapView2 draws above the map.
 */
public class mapCallbackNDK 
{
	public Bitmap poiIcons;
	public int poiIconSize = 20;
	private final static int ICONS_PER_ROW = 14;
	private Paint textPaint = null;
	private Paint strokePaint;
	private Paint fillPaint;
	/**
	 * Static, so invalideSreen uses the handler of the most recently built instance. It stays null
	 * until then.
	 */
	public static Handler handler = null;
	DownloadQueue downloadQueue;
	
	public Bitmap labelBitmap;
	Canvas canvas;
	
	public mapCallbackNDK(int width, int height, Handler handler, Context context)
	{
		// Runs first so that labelBitmap and canvas exist before anything is drawn.
		OnSizeChanged(width, height);
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(16);
		Typeface typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		strokePaint = new Paint();
		strokePaint.setTypeface(typeface);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setFakeBoldText(true);
		
		Typeface typeface2 = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		fillPaint = new Paint();	
		fillPaint.setTypeface(typeface2);
		fillPaint.setAntiAlias(true);	
		fillPaint.setFakeBoldText(true);
		this.handler = handler;
		downloadQueue = new DownloadQueue(context, this.handler);
		AssetManager am = context.getAssets();	
		try
		{ 
			DisplayMetrics dm = new DisplayMetrics(); 
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
			String fileName = "poiiconl.png";
			if(dm.density >= 2.0)
				fileName = "poiiconh.png";
			else if(dm.density >= 1.5)
				fileName = "poiiconm.png";
			// The sheet is a grid 14 icons wide, so a 280 px sheet gives 20 px icons. If decoding
			// fails, the size stays at 20.
			poiIcons =  BitmapFactory.decodeStream(am.open(fileName));
			if(poiIcons != null)
				poiIconSize = poiIcons.getWidth() / ICONS_PER_ROW;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	public void  LoadPoilablebyLevel(Context context, int level)
	{	
		AssetManager am = context.getAssets();
		try
		{ 
			DisplayMetrics dm = new DisplayMetrics(); 
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm); 
			String fileName = "poiiconl.png";
			// Below level 12 the "2" sheets are used. For example, level 10 at density 1.5 loads
			// poiiconm2.png.
			if(level < 12)
				fileName = "poiiconl2.png";
			if(dm.density >= 2.0)
			{
				if(level < 12)
					fileName = "poiiconh2.png";
				else
					fileName = "poiiconh.png";
			}
			else if(dm.density >= 1.5)
			{
				if(level < 12)
					fileName = "poiiconm2.png";
				else
					fileName = "poiiconm.png";
			}
			poiIcons =  BitmapFactory.decodeStream(am.open(fileName));
			if(poiIcons != null)
				poiIconSize = poiIcons.getWidth() / ICONS_PER_ROW;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}

	void OnSizeChanged(int width, int height)
	{
		if(labelBitmap != null)
			labelBitmap.recycle();
		// ARGB_8888 lets erased pixels stay transparent over the map layer.
		labelBitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(labelBitmap);
	}
	
	public static void invalideSreen(){
		Message message = handler.obtainMessage();
		message.what = MapView2.MSG_REFRESH;
		handler.sendMessage(message);
	}

	public void SetFont(String name, int nSize, int shad, int underline, int[] fontColor, int[] lineColor)
	{
		// Colour arrays must hold RGB in slots 0–2, and alpha is fixed at 255. A shad of 0 turns
		// the text outline off.
		strokePaint.setColor(Color.argb(255, lineColor[0], lineColor[1], lineColor[2]));
		strokePaint.setTextSize(nSize);
		strokePaint.setStrokeWidth(shad);
		fillPaint.setColor(Color.argb(255, fontColor[0], fontColor[1], fontColor[2]));
		fillPaint.setTextSize(nSize);
	}

	public void DrawPoiText(String wszText, int[] rect, int[] ldrPoint, int upline, int ldrType)
	{
		int _poiIconSize = poiIcons.getWidth() / ICONS_PER_ROW;
		// Types below 200 select a sheet cell: row = type / 14, column = type % 14. With 20 px
		// icons, type 30 is the cell at (40, 40), centred on ldrPoint.
		if(poiIcons != null && ldrType < 200)
		{
			int posy = (ldrType / ICONS_PER_ROW) * _poiIconSize;
			int posx = (ldrType % ICONS_PER_ROW) * _poiIconSize;
			Rect rt = new Rect(posx, posy, posx + _poiIconSize, posy + _poiIconSize);
			Rect sr = new Rect(ldrPoint[0] - _poiIconSize / 2, ldrPoint[1] - _poiIconSize / 2, ldrPoint[0] + _poiIconSize / 2, ldrPoint[1] + _poiIconSize / 2);
			canvas.drawBitmap(poiIcons, rt, sr, null);
		}
		float fSize = fillPaint.getTextSize();

		// Moves the caller's top y down to the text baseline, writing back into rect.
		rect[1] = (int) (rect[1] + fSize);
		// Type 254 draws a filled circle behind the text. Its diameter is at least the text size
		// plus 2 and never less than the icon size. The stroke is zeroed, so later text has no
		// outline until SetFont runs again.
		if(ldrType == 254)
		{
			Rect rt = new Rect(0, 0, 0, 0);
			textPaint.getTextBounds(wszText, 0, wszText.length(), rt);
			rt.top += rect[1];
			rt.right += rect[0];
			rt.left += rect[0];
			rt.bottom += rect[1];
			int pw = Math.max(rt.width(), rt.height());
			if(pw < fSize)
				pw = (int) fSize;
			pw += 2;
			if(pw < _poiIconSize)
				pw = _poiIconSize;
			textPaint.setARGB(255, 40, 104, 244);
			float px = (rt.left + rt.right) / 2.0f;
			float py = (rt.top + rt.bottom) / 2.0f;		
			canvas.drawCircle(px, py, pw / 2, textPaint);
			strokePaint.setStrokeWidth(0);
		}

		// upline is the character index where the text wraps. The second line sits fSize + 2
		// lower.
		if(upline > 0)
		{
			String str1 = wszText.substring(0, upline);
			String str2 = wszText.substring(upline);			
			drawLableText(canvas, str1, rect[0], rect[1] );
			drawLableText(canvas, str2, rect[0], rect[1] + fSize + 2);
		}
		else
			drawLableText(canvas, wszText, rect[0], rect[1]);
	}

	
	public void DrawRoadName(String name, int[] point)
	{
		float fSize = fillPaint.getTextSize();
		// point holds one x,y pair per character, so it needs 2 × name.length() entries.
		for(int i = 0; i < name.length(); i ++)
		{
			String wzText = name.substring(i, i + 1);
			drawLableText(canvas, wzText, point[0 + i * 2] - fSize / 2, point[1 + i * 2] + fSize / 2);
		}
	}
	
	private void drawLableText(Canvas canvas, String text, float left, float top)
	{
		// The outline is drawn before the fill so the fill covers its inner half.
		if(strokePaint.getStrokeWidth() > 0)
			canvas.drawText(text, left, top, strokePaint);
		canvas.drawText(text, left, top, fillPaint);
	}
	
	public void GetTextExtern(String text, int size, float[] point)
	{
		Typeface typeface = Typeface.create("宋体", Typeface.BOLD);
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(16);
		// Fills point with one width per character, measured at a fixed size of 16. The size
		// argument is not used.
		textPaint.getTextWidths(text, point);
		Rect rect = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), rect);
	}

	public void ClearLable()
	{
		labelBitmap.eraseColor(0);
	}
	
	/**
	 * Always returns 0. Nothing is queued when there is no URL, downloads are disabled, the URL is
	 * already queued, or the queue is full.
	 */
	public int DownLoadMap(String data, int index)
	{
		String url = ServiceUrls.getVecMapUrl();
		if(url == null || url.length() == 0)
			return 0;
		if(MapSettings.downloadDisabled)
			return 0;
		DownloadQueue.DownloadTask task = new DownloadQueue.DownloadTask();
		task.index = index;
		task.url =  url + data;
		DownloadQueue.DownloadTask find = downloadQueue.findTask(task);
		if(find == null)
			downloadQueue.addTask(task);
		return 0;
	}

	public void unicodeToGb(char key, byte[] data)
	{
		char unicode[] = new char[1];
		unicode[0] = key;
		String zz = new String(unicode);
		try
		{
			// data must hold at least two bytes. If the encoding is unsupported, both bytes become
			// '?'.
			byte[] temp = zz.getBytes("gb2313");
			data[0] = temp[0];
			data[1] = temp[1];
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
			data[0] = '?';
			data[1] = '?';
		}
	}

	public int GbtoUnicode(byte[] data)
	{
		String zz;
		try {
			// Decodes the bytes as GB2312 and returns only the first character.
			zz = new String(data, "gb2312");
			return zz.charAt(0);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return '?';
	}
	
	/**
	 * A single inflate call, so output longer than outdata is cut off. Returns the bytes written,
	 * or 0 on malformed input.
	 */
	public int UnZipData(byte[] indata, byte[] outdata)
	{
		try {  
            Inflater decompresser = new Inflater();  
            decompresser.setInput(indata);  
            int resultLength = 0;
            resultLength = decompresser.inflate(outdata);  
            decompresser.end();  
             return resultLength;
        } catch (DataFormatException e) {  
            e.printStackTrace();  
        }
        return 0;
	}
}
