/*
 * Exposes the native MapEngine library to Java as one class of static native methods. The methods
 * cover starting and stopping the engine, view state (center, scale, rotation, look-down angle,
 * offset), map and screen conversion, drawing, offline data, GPS input, route points, navigation
 * guidance, textures and OpenGL shapes. The library is loaded once during class initialization,
 * before any of these methods can run. Results with more than one value come back in
 * caller-supplied arrays or in the nested NvRect, NvGPSPoint and NvGuideInfo objects, while the
 * return value carries a count, flag or code. The nested constant classes hold the int codes that
 * those objects and the display-mode methods carry.
 */
package com.fenvalio.maps;

import android.graphics.Bitmap;
import android.os.Bundle;

/**地图引擎外部接口类*/
public class AndroidJni {

	static {
        // If MapEngine fails to load, the error is only printed and the class still initializes.
        // Every native method below then throws UnsatisfiedLinkError when first called.
        try
        {
            // The name has no prefix or suffix; the runtime maps it to the platform file name,
            // libMapEngine.so on Android, and searches the app's native library paths.
            System.loadLibrary("MapEngine");
             
        }
        catch (UnsatisfiedLinkError e)
        {
            e.printStackTrace();
        }
    }
	/**
	 * These are public and non-final, so any class can write them; this class only gives them 0
	 * and never reads them, and nothing here guards concurrent writes.
	 */
	public static int initState = 0;
	public static int drawState = 0;
	
	
	/**
	 * Each native declaration here must match a function in the MapEngine library by class, method
	 * name and parameter types. Renaming a method, changing its signature or moving this class
	 * breaks that link at call time.
	 */
	public native static int InitMapEngine(String strMapDataPath,String strMPKPath,String strAlgPath,int w,int h);
	/**
	 * With no handle argument here or in the other methods, every call addresses one engine per
	 * process rather than one of several map instances.
	 */
	public native static void UnInitMapEngine();
	
	public native static void OnSizeChange(int w,int h,Bitmap hBitmap,boolean bLandscape);
	/**
	 * Overloads of OnSizeChange, SetMapCenter, SetMapScale, SetMapRotate, MoveMap and
	 * SetOfflineMap are told apart by JNI through the long native name, which includes the
	 * argument signature, so the library must export that form for each overload.
	 */
	public static native void OnSizeChange(int width, int hight,Bitmap bitmap);
	public native static void ResizeGLScene(int width,int height);
	
	public native static int SetMapCenter(float x, float y,boolean bAnimation);
	public static native int SetMapCenter(float x, float y);
	/**
	 * Returns nothing, so the center comes back only through the array the caller supplies.
	 */
	public native static void GetMapCenter(float[] ptCenter);
	/**
	 * Scale is an int whose bounds come from GetMapMaxScale and GetMapMinScale; nothing on the
	 * Java side clamps it before it reaches the engine.
	 */
	public native static int SetMapScale(int dScale,boolean bAnimation);
	public static native int SetMapScale(int scale);
	public native static int GetMapScale();
	public native static int GetMapMaxScale();
	public native static int GetMapMinScale();
	
	public native static int MapMoveAndZoomTo(float x, float y, int dScale,int iTimes);
    public native static int MapMoveTo(float x, float y, int iTimes);
    /**
     * MapZoomIn, MapZoomOut and MapZoomScale take int x and y, unlike the float points of
     * MapMoveTo and SetMapCenter, so the two kinds of point cannot be passed interchangeably.
     */
    public native static int MapZoomIn(int x, int y, int iTimes);
    public native static int MapZoomOut(int x, int y, int iTimes);
    public native static int MapZoomScale(int x, int y, float fScale); 
    public native static int MapProcessAnimate();
    public native static int MapStopAnimate(int iAnimateID);
    /**
     * Same parameters as MapZoomScale, but it is a separate native function, so the two can behave
     * differently.
     */
    public native static int SetZoomScale(int x, int y, float fScale);
	
	
	/**
	 * Native code cannot change a Java array's length, so anything written into pMapType must fit
	 * in the slots the caller allocated.
	 */
	public native static int GetMapTypeCnt(String[] pMapType);
	public native static int MapIndex2Type(int iIndex);
	public native static int SetMapType(int mapType,boolean bAnimation);
	public native static int GetMapType();
	public native static int ToggleCoordinateSys();
	public native static boolean IsWebMercatorCRS();
	
	//地图开关接口
	public native static void SetDrawTile(boolean bDraw);
	public native static boolean GetDrawTile();
	
	//地图图层 接口
    public native static int GetLayersCnt(int type,String[] pInfo);
    /**
     * The same caller-sized array rule holds for GetLayersCnt's pInfo; a layer is addressed by
     * type plus layer index, and its show state travels as an int, not a boolean.
     */
    public native static int SetLayersShow(int type,int layer, int iShow);
    public native static int GetLayersShow(int type,int layer);
	
    //地图翻转接口
	public native static void SetMapRotate(float delta,boolean bAnimation);
	/**
	 * Java allows overloads to differ in return type because the parameter lists differ, so this
	 * form returns an int while the two-argument form returns nothing.
	 */
	public static native int SetMapRotate(float angle);
	public native static float GetMapRotate();
	
	//地图视角接口
	public native static void SetMapLookDownAngle(float fAngle,boolean bAnimation);
	public native static float GetMapLookDownAngle();
	
	//两个经纬度间距离
	public native static float getDistanceMeters(float dx1,float dy1,float dx2,float dy2);
	public native static float metersToEquatorPixels(float fMeters);
	
	/**
	 * The bound order here is left, top, right, bottom, unlike NvRect's left, right, top, bottom
	 * field order, so copying values across by position swaps top and right.
	 */
	public native static int SetMapViewBound(float dLeft, float dTop, float dRight, float dButtom, int x, int y,int w,int h);
	public native static int MoveMap(int dir_x,int dir_y,boolean lock_pos);
	public static native int MoveMap(int x, int y);
	public native static int TestMapOffset(float[] offset);
	public native static int SetMapOffset(float dx, float dy, boolean bCheckBound);            //设置地图位置
	public native static int MoveMapOffset(float dx, float dy, boolean bCheckBound);          //地图位置增加dx地图坐标，暂时没有即时检测，可能显示失败
    
	//绘图接口
	public native static int DrawBegin();
    public native static int DrawMap();
    public native static int CombineDownloadData(int type,byte[] pData);
    public native static int CombineMapTitle(byte[] pData,int x,int y,int w,int h);//x,y,w,h左下为原点,使用GL坐标
    public native static int SaveMapLayer(byte[] pData);
    
    public native static void TestMapHeader();

    //把bitmap 地图图片传给JNI,图片字节序:R G B ALPHA
    public native static int initcallback(Object clockSrv,Bitmap btMap);
    public native static int SetPoiIconSize(int size);
	/**
	 * These return nothing, so converted points come back only through the array arguments. Map
	 * coordinates are floats and screen coordinates are ints.
	 */
	public native static void MapToScreen(float[] mapPoint,int[] scrPoint);
	/**
	 * The two converters run in opposite directions with the array types swapped; the caller
	 * allocates both arrays, since native code cannot grow them.
	 */
	public native static void ScreenToMap(int[] scrPoint,float[] mapPoint);
    
	//////////////////////////////////////////////////////////////////////////
	//offline
	public native static void SetOfflineMap();
	public static native  void SetOfflineMap(String name,String[] citys);
	public native static void RefreshOfflineMap();
	
	public native static void SetScreenScale(float f);
	public native static void SetMapCenterOffset(int x ,int y);
	public native static void SetShowLable(boolean bshow);
	public native static boolean GetShowLable();
	/**
	 * Protected, so only this package and subclasses can query or clear the cache; the class is
	 * public and not final, so subclassing is allowed.
	 */
	protected native static int GetCacheSize();
	protected native static void RemoveCache();
	
	public native static int FlushLableTexture(Bitmap hbitmap,int x,int y,int w,int h);
	
	public native static boolean InitBundleClass(Bundle bg);
	public native static void SetWaveDataBuffer(byte[] buffer);
	
	public native static boolean SetGPSData(Bundle bundle,Bundle bPicture);
	/**
	 * The point is passed in rather than returned, so any values arrive in the caller's object; if
	 * the call reports false, its fields may still hold their earlier or constructor values.
	 */
	public native static boolean GetMatchPoint(NvGPSPoint pt);
	public native static boolean GetGPSPoint(NvGPSPoint pt);
	public native static void SetTTSParam(boolean bPlayTTS);
	
	public native static void SetMapLockFlag(boolean bLock);
	public native static boolean GetMapLockFlag();
	public native static void SetMapAutoLockTime(int dTime);
	public native static int GetMapAutoLockTime();

	/**
	 * Start and end points are single slots that are set, read and deleted separately, while pass
	 * points are addressed by nIndex and counted by GetRoutePassPointCount.
	 */
	public native static boolean SetRouteStartPoint(NvGPSPoint start);
	public native static boolean GetRouteStartPoint(NvGPSPoint start);
	public native static boolean DelRouteStartPoint();
	public native static boolean SetRouteEndPoint(NvGPSPoint end);
	public native static boolean GetRouteEndPoint(NvGPSPoint end);
	public native static boolean DelRouteEndPoint();
	/**
	 * nIndex is not range-checked on the Java side; enumNvGoalType names pass points only from 1
	 * to 14.
	 */
	public native static boolean SetRoutePassPoint(int nIndex, NvGPSPoint pass);
	public native static boolean GetRoutePassPoint(int nIndex, NvGPSPoint pass);
	public native static boolean DelRoutePassPoint(int nIndex);
	public native static boolean DelRoutePassPoints();
	public native static int GetRoutePassPointCount();

	public native static int SetRouteData(byte[] pDataBuffer);
	/**
	 * Route results come back as Strings, one from GetRouteReturnInfo and an XML text built by
	 * CreateRouteInfoXML.
	 */
	public native static String GetRouteReturnInfo();
	public native static String CreateRouteInfoXML();

	/**
	 * Colour components are separate ints with alpha last, and the Opengl methods below pass
	 * colours the same way.
	 */
	public native static void SetColorOfPassRoute(int R, int G, int B, int alpha);
	public native static void SetColorOfNoPassRoute(int R, int G, int B, int alpha);
	public native static void SetPenWidthOfPassRoute(int Width);
	public native static void SetPenWidthOfNoPassRoute(int Width);
	public native static void SetFlagOfDrawPassRoute(boolean bFlag);
	
	public native static int NaviOnlineStart(int seccessIndex);
	public native static boolean NaviOnlineEnd();
	public native static boolean NaviOnlineIsRun();
	public native static boolean GPSFollowIsRun();
	public native static boolean GetNaviGuideInfo(NvGuideInfo pInfo);
	/**
	 * Bounds come back in the caller's NvRect, in its left, right, top and bottom fields.
	 */
	public native static boolean GetPathBound(NvRect pRect);
	public native static int GetCurRouteIndex();
	
	public native static void Test();

	public native static void TestSetDebugInfoEnable(boolean bEnable);//debug
	public native static void TestDebugInfo(String strDebugInfo);
	public native static void TestSaveGPS();
	public native static void TestUseGPSDemo();
	public native static void TestRunSimulateNavi();
	public native static void TestDynamicRoutePlan();
	public native static void TestSetMapDisplayModeFlag(boolean bFlag);
	public native static boolean TestGetMapDisplayModeFlag();
	public native static boolean TestSetMapDisplayMode(int nMode);
	public native static int TestGetMapDisplayMode();
	public native static boolean TestIncreaseSpeed();
	public native static boolean TestDecreaseSpeed();

	/**
	 * Texture handles are native values carried in a long. Keep each one as returned and pass it
	 * to DrawTexture and ReleaseTexture, since Java code cannot use it otherwise.
	 */
	public native static long CreateTexture(Bitmap hbitmap);
	/**
	 * img must come from CreateTexture and must not yet have been passed to ReleaseTexture.
	 */
	public native static void DrawTexture(long img,int x,int y,int rotate,int flag,float fAlpha);
	/**
	 * Call this once per handle; after it, the same long is only a stale number, and passing it
	 * back hands a released native value to the engine.
	 */
	public native static void ReleaseTexture(long img);

	
	/**
	 * Every shape takes its colour as separate ints; OpenglDishLine, OpenglPolyline,
	 * OpenglPolylineByGps and OpenglPolygon take no alpha, and OpenglDrawEllipse takes both width
	 * and linewidth.
	 */
	public native static void OpenglFillRound(int x,int y,int a,int b,int red,int green,int blue,int alpha,int linewidth);
	public native static void OpenglDrawRound(int x,int y,int a,int b,int red,int green,int blue,int alpha,int width,int dwCount);
	public native static void OpenglFillEllipse(int x,int y,int a,int b,int red,int green,int blue,int alpha,int linewidth,int dwCount);
	public native static void OpenglDrawEllipse(int x,int y,int a,int b,int red,int green,int blue,int alpha,int width,int linewidth,int dwCount);
	/**
	 * The x and y arrays sit at opposite ends of the parameter list, with dbCountx next to x as
	 * the count.
	 */
	public native static void OpenglDishLine(int[] x,int dbCountx,int red,int green,int blue,int linewidth,int[] y);
	/**
	 * pt holds the points in one flat int array with dwCount beside it; OpenglPolylineByGps takes
	 * the same layout in floats.
	 */
	public native static void OpenglPolyline(int[] pt,int dwCount,int r,int g,int b,int w);
    public native static void OpenglPolylineByGps(float[] pt,int dwCount,int r,int g,int b,int w);
    public native static void OpenglPolygon(int[] pt,int dwCount,int r,int g,int b);

	/**
	 * A plain holder that GetPathBound takes; it has no accessors, so the public fields are read
	 * directly.
	 */
	public static class NvRect
	{
	    public float m_dLeft;
	    public float m_dRight;
	    public float m_dTop;
	    public float  m_dButtom;
	    /**
	     * Java already zeroes float fields, so these assignments change nothing but make the
	     * starting state explicit.
	     */
	    public NvRect()
	    {
	        m_dLeft = 0;
	        m_dRight = 0;
	        m_dTop = 0;
	        m_dButtom = 0;
	    }
	 
	};

	/**
	 * Direction starts at -1, outside the 0~360 degree range NvGuideInfo uses for headings.
	 * Position and velocity start at 0.
	 */
	public static class NvGPSPoint
	{
	    /**
	     * X and Y are floats like the map points used elsewhere, and this holder is what the
	     * route-point and GPS-point methods take.
	     */
	    public float  m_dX ;
	    public float  m_dY;
	    public float  m_dDirection;
	    public float  m_dVelocity;
	    
	    public NvGPSPoint()
	    {
	         m_dX = 0; 
	         m_dY = 0;
	         m_dDirection = -1;
	         m_dVelocity = 0;
	    }
	};
	/**
	 * A guidance snapshot that GetNaviGuideInfo takes; its int codes come from the constant
	 * classes below, as the field comments say.
	 */
	public static class NvGuideInfo
	{
	    public int    m_nTurnTipType;   //enumNvTurnTipType
	    public int    m_nDistToTurn;    //unit is meter
	    public float  m_dCurDirection;  //about 0~360 degree
	    public float  m_dCurVelocity;    //unit is km/hour
	    public String m_strCurRoadName;
	    public String m_strNextRoadName;
	    public int    m_nGoalType;      //enumNvGoalType
	    public int    m_nDistToGoal;
	    public int    m_nTimeToGoal;    //unit is minute
	    
	    public int    m_nCountFreewayTip;
	    
	 
	    public int[] m_arrFreewayTipType;                  //enumNvFreewayTipType
	    public int[] m_arrDistToFreewayTip;
	    public String[] m_arrFreewayTipName;
	    public NvGuideInfo()
	    {  
	    	// The three freeway arrays run in parallel and always have 3 slots. m_nCountFreewayTip
	    	// starts at 0 and is the only field saying how many slots are filled.
	    	final int nMaxCountFreewayTip = 3;
	        m_nTurnTipType = enumNvTurnTipType.eNone;
	        m_nDistToTurn = 0;
	        m_dCurDirection = 0;
	        m_dCurVelocity = 0;
	        // Strings start as "" rather than null.
	        m_strCurRoadName = "";
	        m_strNextRoadName = "";
	        m_nGoalType = enumNvGoalType.eNone;
	        m_nDistToGoal = 0;
	        m_nTimeToGoal = 0;

	        m_nCountFreewayTip = 0;
	       
	        m_arrFreewayTipType = new int[nMaxCountFreewayTip];
	        m_arrDistToFreewayTip = new int[nMaxCountFreewayTip];
	        m_arrFreewayTipName = new String[nMaxCountFreewayTip];
	        
	        for(int i = 0; i < nMaxCountFreewayTip; ++i)
	        {
	            // Empty slots still read as eExit with distance 0 and an empty name, so the type
	            // alone cannot mark a slot as unused.
	            m_arrFreewayTipType[i] = enumNvFreewayTipType.eExit;
	            m_arrDistToFreewayTip[i] = 0;
	            m_arrFreewayTipName[i] = "";
	        }

	    }
	}
	
	/**
	 * Roundabout codes are the crossing codes plus 1000, with the same direction suffix, e.g.
	 * eCrossing_Left 721 and eRoundabout_Left 1721.
	 */
	public class enumNvTurnTipType
	{
	     /**
	      * These are inner, non-static classes, yet their static final int constants are read as
	      * enumNvTurnTipType.eNone without an instance. As compile-time constants they are copied
	      * into callers when those compile, so changing a value requires rebuilding every class
	      * that uses it.
	      */
	     public static final int eNone          = 0;

	     public static final int eCrossing_Left         = 721;
	     public static final int eCrossing_Right        = 722;
	     public static final int eCrossing_Left_Front   = 723;
	     public static final int eCrossing_Right_Front  = 724;
	     public static final int eCrossing_Left_Back    = 725;
	     public static final int eCrossing_Right_Back   = 726;
	     public static final int eCrossing_Straight      = 727;
	     public static final int eCrossing_U_Turn        = 728;
	     
	     public static final int eRoundabout_Left       = 1721;
	     public static final int eRoundabout_Right      = 1722;
	     public static final int eRoundabout_Left_Front  = 1723;
	     public static final int eRoundabout_Right_Front = 1724;
	     public static final int eRoundabout_Left_Back   = 1725;
	     public static final int eRoundabout_Right_Back  = 1726;
	     public static final int eRoundabout_Straight      = 1727;
	     public static final int eRoundabout_U_Turn        = 1728;
	    
	};
	/**
	 * Pass points are numbered 1 to 14 and the end point follows at 15, so this type can name at
	 * most 14 pass points.
	 */
	public class enumNvGoalType
	{
	     public static final int eNone        = 0;

	     public static final int ePassPoint1  = 1;
	     public static final int ePassPoint2  = 2;
	     public static final int ePassPoint3  = 3;
	     public static final int ePassPoint4  = 4;
	     public static final int ePassPoint5  = 5;
	     public static final int ePassPoint6  = 6;
	     public static final int ePassPoint7  = 7;
	     public static final int ePassPoint8  = 8;
	     public static final int ePassPoint9  = 9;
	     public static final int ePassPoint10  = 10;
	     public static final int ePassPoint11  = 11;
	     public static final int ePassPoint12  = 12;
	     public static final int ePassPoint13  = 13;
	     public static final int ePassPoint14  = 14;

	     public static final int eEndPoint   = 15;
	};
	public class enumNvFreewayTipType
	{
	     public static final int eNone     = 0;
	     public static final int eService  = 1;
	     public static final int eExit     = 2;
	};
	public class enumMapDisplayMode
	{
	     /**
	      * Display modes are plain ints, and TestSetMapDisplayMode takes an int nMode, so the
	      * compiler does not restrict the value to these four.
	      */
	     public static final int eNone      = 0;
	     public static final int eNorthUp   = 1;
	     public static final int eCarUp    = 2;
	     public static final int eLookDown   = 3;
	};
}
