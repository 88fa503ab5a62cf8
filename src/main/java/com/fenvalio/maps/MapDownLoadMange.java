/*
 * Keeps a fixed 30-slot table of tile download requests, shared with one background thread started
 * in the constructor. AddDownload fills a free slot; the thread polls for a slot with status 0,
 * marks it 1, fetches its URL over HTTP up to five times, and on success posts a MAP_PIC_DOWN_OVER
 * message carrying the request to the handler. Requests that fail every attempt are cleared from
 * their slot, and onDestroy stops the loop by clearing the thread's handler.
 */
package com.fenvalio.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenvalio.maps.Utils.NetworkUtil;

public class MapDownLoadMange {
	
	MapDownThread[] m_arrThread;
	
	/**
	 * Status is 0 while waiting, 1 while downloading and 2 once the bytes are stored in
	 * m_arrreult.
	 */
	public static class MapDownLoad
	{
		public String m_strUrl;
		public int m_istatus;
		public int m_iDownLoadTimes;
		public byte[] m_arrreult;
		public int	m_iMaptype;
		public int	m_iNumberx;
		public int	m_iNumbery;
		public int	m_iScale;
		public int downloadtype;
		
		
	};
	
	
	/**
	 * All access goes through synchronized blocks on this array, because public callers and the
	 * download thread both read and write it.
	 */
	protected MapDownLoad[] m_arrDownquen=new MapDownLoad[MAP_PIC_MAXDOWND_COUNTER];
	Context m_Context;
	public static final int MAP_PIC_DOWN_OVER=4;
	static final int MAP_PIC_MAXDOWND_COUNTER=30;
	
	public void onDestroy()
	{
		for (MapDownThread thread : m_arrThread)
		    thread.SetStop();
	}
	
	public MapDownLoadMange(Context context,Handler handler)
	{
		m_Context = context;
		m_arrThread =new MapDownThread[1];
		m_arrThread[0] = new MapDownThread(handler);
		m_arrThread[0].start();
	}
	
	protected class MapDownThread extends Thread
	{
		protected Handler m_hMessage;
		protected MapDownLoad m_bmpdwst;
		public MapDownThread(Handler hMessage)
		{
			m_hMessage = hMessage;
		}
		
		public void SetStop()
		{
			m_hMessage = null;
		}

		
        @Override
		public void run()
		{
       	
			// A null handler is the stop signal, so the loop ends at the next check after SetStop.
			while (m_hMessage != null) 
			{
				
				m_bmpdwst = GetADownLoad();
				if (m_bmpdwst == null) 
				{
					try 
					{
						Thread.sleep(100);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					continue;
				}
				// Marking the request as in progress keeps GetADownLoad from returning it again on
				// the next pass.
				m_bmpdwst.m_istatus = 1;
				// 每个下载任务最多尝试5次
				while (m_bmpdwst.m_iDownLoadTimes < 5) 
            	{
					try
					{
                        
               	        NetworkUtil.HttpConfig config = new NetworkUtil.HttpConfig();
               	        StringBuffer strErr = new StringBuffer();
               	        StringBuffer strSessionId = new StringBuffer();
               	        NetworkUtil.GwBytes byteResponse = new NetworkUtil.GwBytes();
               	        
               	        config.isFullUrl = true;
               	        config.strUrl = m_bmpdwst.m_strUrl;
               	        NetworkUtil.SendToServer_Get_Thread(config, byteResponse, strSessionId, strErr);
           	            
                        byte[] result = byteResponse.buf;
                        
                        if(result != null) 
                        {
         					if(m_hMessage!=null)
         					{
         						Message msg = m_hMessage.obtainMessage();
                				msg.what = MAP_PIC_DOWN_OVER;
                				msg.obj = m_bmpdwst ;
                				// On success the slot is not cleared, so the request keeps
                				// occupying it with status 2 until RemoveDownLoaded is called for
                				// it.
                				m_bmpdwst.m_istatus = 2;
                				m_bmpdwst.m_iDownLoadTimes = 0;
                				m_bmpdwst.m_arrreult = result;
                				m_bmpdwst = null;
    						    if(m_hMessage != null)
    						    {
    						        m_hMessage.sendMessage(msg);
        			 	        }
    				            break;
        					}
         					// If the handler was cleared during the download, the thread returns
         					// and exits without retrying.
         					return;
                        }
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
			
					// Both a null response body and an exception count as one attempt.
					m_bmpdwst.m_iDownLoadTimes++;
					 
			
				}
				if (m_bmpdwst != null) 
				{
					RemoveDownLoaded( m_bmpdwst);
				    m_bmpdwst = null;
				}
			}
			
	}
	}
	
	MapDownLoad Finde(MapDownLoad data) 
	{
		synchronized (m_arrDownquen) 
		{
			for (int i = 0; i < MAP_PIC_MAXDOWND_COUNTER; i++) 
			{
				if (m_arrDownquen[i] == null)
					continue;
				// Requests match by equal URL string, not by identity.
				if (data.m_strUrl.compareTo(m_arrDownquen[i].m_strUrl) == 0)
					return m_arrDownquen[i];
			}
			return null;
		}
	}
	
	public MapDownLoad GetADownLoad() 
	{
		synchronized (m_arrDownquen) 
		{
			for (int i = 0; i < MAP_PIC_MAXDOWND_COUNTER; i++) 
			{
				if (m_arrDownquen[i] == null)
					continue;
				if (m_arrDownquen[i].m_istatus == 0)
					return m_arrDownquen[i];
			}
			return null;
		}
	}

	public void RemoveDownLoaded(MapDownLoad data)
	{
		synchronized (m_arrDownquen) 
		{
			for (int i = 0; i < MAP_PIC_MAXDOWND_COUNTER; i++) 
			{
				if (m_arrDownquen[i] == data) 
				{
					m_arrDownquen[i] = null;
				    break;
				}
			}
			return;
		}
		
	}
	
	
	
	public boolean AddDownload(MapDownLoad data)
	{
		synchronized (m_arrDownquen) 
		{
			for(int i=0;i<MAP_PIC_MAXDOWND_COUNTER;i++)
			{
				// Takes the first empty slot; when all 30 are occupied, the request is not queued
				// and false is returned.
				if(m_arrDownquen[i]==null)
				{
					m_arrDownquen[i]=data;
					return true;
				}
			}
		}
		return false;
	}
	
}
