/*
 * Keeps a network-usage counter cached in a static field and stored in private shared preferences.
 * The value -1 marks it as not yet loaded; once mContext is set, the first read or add loads the
 * stored value, and add and clear write back through commit.
 */
package com.fenvalio.engine;

import android.content.Context;
import android.content.SharedPreferences;

/** 软件各种数据类 */
public class TiandituSoftParam{
	
	public static Context mContext = null;
	
	/** 存储netflow用的数据 */
	protected final static String SHARED_PREFERENCES_NAME_SOFTRECORD = "SHARED_PREFERENCES_NAME_SOFTRECORD";
	protected final static String PREF_KEY_NETFLOWCOUNTER = "PREF_KEY_NETFLOWCOUNTER";

	/**流量系数*/
	protected static int m_iNetFlowCounter = -1;	
	
	/**
	 * Returns -1 while mContext is still null, since nothing has been loaded.
	 */
	public final static int Get_NetFlowCounter()
	{
		if ( (m_iNetFlowCounter == -1) && (null != mContext) )
		{
			SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SOFTRECORD, Context.MODE_PRIVATE);
			m_iNetFlowCounter = settings.getInt(PREF_KEY_NETFLOWCOUNTER, 0);			
		}
		return m_iNetFlowCounter;
	}
	
	/**
	 * Returns the new total after storing it; e.g. a stored 500 plus 120 gives 620.
	 */
	public final static int Add_NetFlowCounter(final int addNetflowCounter)
	{
		//初始化读取数据
		if ( (m_iNetFlowCounter == -1) && (null != mContext) )
		{
			SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SOFTRECORD, Context.MODE_PRIVATE);
			m_iNetFlowCounter = settings.getInt(PREF_KEY_NETFLOWCOUNTER, 0);			
		}
		
		//入库网络使用量
		m_iNetFlowCounter += addNetflowCounter;
		if (null != mContext)
		{
			SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SOFTRECORD, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(PREF_KEY_NETFLOWCOUNTER, m_iNetFlowCounter);
			editor.commit();		
		}
		
		return m_iNetFlowCounter;
	}
	
	/** 数据清零 */
	public static void Clean_NetFlowCounter()
	{
		// Resets the cache to 0 rather than -1, so later reads use it without reloading.
		m_iNetFlowCounter = 0;
		if (null != mContext)
		{
			SharedPreferences settings = mContext.getSharedPreferences(SHARED_PREFERENCES_NAME_SOFTRECORD, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(PREF_KEY_NETFLOWCOUNTER, m_iNetFlowCounter);
			editor.commit();		
		}		
	}

}
