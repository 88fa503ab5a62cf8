/*
 * Sends HTTP POST and GET requests through HttpURLConnection and hands back the reply as text or
 * bytes, with a false result and a message in strErr on failure. Every POST overload converts its
 * arguments as UTF-8 and passes them to the byte-to-byte SendToServer_Post. That method builds the
 * URL from HttpConfig, writes the body in chunks of config.count, reads the reply with a buffer of
 * the same size, and reports progress to optional handlers. The session cookie lives in
 * strSessionId: it is sent as the Cookie header and, when isSeCookie is set, replaced from the
 * reply's Set-Cookie. The _Thread variants run a request on a new thread and wait for it, and
 * createFileBytes builds a multipart body from config.multipartBoundary.
 */
package com.fenvalio.maps.Utils;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 网络实现类
 */
public class NetworkUtil 
{		
	/**
	 * Mutable holder used as an out-parameter, so a method can return a byte array it allocates;
	 * buf stays null until a successful call fills it.
	 */
	static public class GwBytes
	{
		public byte[] buf=null;
	};
	/**
	 * A write message carries the bytes written so far in arg1 and the request length in arg2. A
	 * read message carries the bytes read so far in arg1 and getContentLength in arg2, which is -1
	 * when the server sends no length.
	 */
	public static final int MSG_HTTP_WRITE=1;	// HTTP发送数据, 发送到服务器
    public static final int MSG_HTTP_READ=2;	// HTTP接收数据, 从服务器收到的数据
	/**
	 * Settings read by every send method. A send rewrites strUrl into a full URL and sets
	 * isFullUrl, so once a config has been used its strIp and iPort are no longer read. The
	 * timeouts are in milliseconds.
	 */
	public static class HttpConfig{
		public boolean isFullUrl=false;
		public String strIp="";
		public int iPort=0;
		public String strUrl="";
		public int iConnTimeOut=10000;
		public int iReadTimeOut=10000;
		/**
		 * Must be greater than zero: it is both the largest write per step and the size of the
		 * read buffer, and with zero neither loop makes progress.
		 */
		public int count=1024*256;
		public Map<String,String> header=new HashMap<String,String>();
		public Handler handlerRead=null;
		public Handler handlerWrite=null;
        public String multipartBoundary="";
		/**
		 * When true, a Set-Cookie header in the reply replaces the contents of strSessionId.
		 */
		public boolean isSeCookie=true;
	}
	
	private static final String CHARSET_ENCODING = "UTF-8";
	private static final String LINE_FEED = "\r\n";
	/**
	 * Alphabet from which generateMultipartBoundary draws its random characters.
	 */
	public static char MULTIPART_CHARS[] = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	//post请求
	public static boolean SendToServer_Post(HttpConfig config,String strRequest,StringBuffer strResponse,StringBuffer strSessionId,StringBuffer strErr)
	{
		// Both outputs are cleared first, so on failure strResponse stays empty and strErr holds
		// only this call's error; the reply bytes are decoded as UTF-8.
		strResponse.setLength(0);
		strErr.setLength(0);
		GwBytes byteResponse=new GwBytes();
		GwBytes byteRequest=new GwBytes();
		try
		{
			byteRequest.buf=strRequest.getBytes("utf-8");
			if(!SendToServer_Post(config,byteRequest,byteResponse,strSessionId,strErr))
				return false;
			strResponse.append(new String(byteResponse.buf,"utf-8"));
			return true;
		}
		catch(Exception e)
		{
			strErr.append(e.getMessage());
		}
		return false;
	}
	/**
	 * String request with a byte reply; byteResponse.buf is set only when the byte-level call
	 * succeeds.
	 */
	public static boolean SendToServer_Post(HttpConfig config,String strRequest,GwBytes byteResponse,StringBuffer strSessionId,StringBuffer strErr)
	{
		strErr.setLength(0);
		GwBytes byteRequest=new GwBytes();
		try
		{
			byteRequest.buf=strRequest.getBytes("utf-8");
			if(!SendToServer_Post(config,byteRequest,byteResponse,strSessionId,strErr))
				return false;
		}
		catch(Exception e)
		{
			strErr.append(e.getMessage());
			return false;
		}
		return true;
	}
	/**
	 * Byte request with a text reply, decoded as UTF-8 after the byte-level call succeeds.
	 */
	public static boolean SendToServer_Post(HttpConfig config,GwBytes byteRequest,StringBuffer strResponse,StringBuffer strSessionId,StringBuffer strErr)
	{
		strErr.setLength(0);
		strResponse.setLength(0);
		GwBytes byteResponse=new GwBytes();
		try
		{
			if(!SendToServer_Post(config,byteRequest,byteResponse,strSessionId,strErr))
				return false;
			strResponse.append(new String(byteResponse.buf,"utf-8"));
			return true;
		}
		catch(Exception e)
		{
			strErr.append(e.getMessage());
		}
		return false;
	}
	
	/**
	 * Status from the last getResponseCode reached by a POST; it is kept across calls and put in
	 * front of the error text, and it is 0 until some POST gets that far.
	 */
	private static int code;
	/**
	 * Core request that all POST overloads reach: it sends the whole buffer, reads the whole reply
	 * into memory, then updates the cookie, returning true only when every step finished without
	 * an exception.
	 */
	public static boolean SendToServer_Post(HttpConfig config,GwBytes byteRequest,GwBytes byteResponse,StringBuffer strSessionId,StringBuffer strErr)
	{
		strErr.setLength(0);
		try
		{
			if(!config.isFullUrl)
				config.strUrl=String.format("http://%s:%d",config.strIp,config.iPort)+config.strUrl;
			else if(config.strUrl.indexOf("://")<0)
				config.strUrl="http://"+config.strUrl;
			// the config now holds the full URL, so a request that reuses it goes to the same place
			config.isFullUrl=true;
			URL objUrl=new URL(config.strUrl);
			HttpURLConnection connection=(HttpURLConnection)objUrl.openConnection();
			connection.setConnectTimeout(config.iConnTimeOut);
			connection.setReadTimeout(config.iReadTimeOut);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			// The session is sent as is, so an empty buffer sends an empty Cookie header.
			connection.setRequestProperty("Cookie", strSessionId.toString());
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
			// Applied after the defaults, so an entry in config.header replaces the Content-Type
			// or Cookie set above.
			setHeader(connection, config.header);
			
			// Chunked write loop: a 614400-byte body with count 262144 is written as 262144,
			// 262144 and 90112 bytes, and handlerWrite gets arg1 262144, 524288 and 614400 with
			// arg2 614400. An empty body writes nothing and sends no message.
			DataOutputStream out=new DataOutputStream(connection.getOutputStream());
			int offset=0;
			while(offset<byteRequest.buf.length)
			{
				int writeLen=byteRequest.buf.length-offset;
				if(writeLen>config.count)
					writeLen=config.count;
				out.write(byteRequest.buf,offset,writeLen);
				offset+=writeLen;
				if(config.handlerWrite!=null)
				{
					Message msg=new Message();
					msg.what=MSG_HTTP_WRITE;
					msg.arg1=offset;
					msg.arg2=byteRequest.buf.length;
					config.handlerWrite.sendMessage(msg);
				}
			}
			out.flush();
			out.close();

			byte[] buf = new byte[config.count];
			// For a status of 400 or above, getInputStream throws, so control reaches the catch
			// with code already set and the error text begins with that status.
			code = connection.getResponseCode();
			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			int len = 0; 
			int lenTotal=0;
			while(true)
			{
				// read returns -1 only at the end of the stream; each chunk is appended to baos,
				// so the whole reply is held in memory before byteResponse is set.
				len = bis.read(buf);
				if(len<0)
					break;
				baos.write(buf, 0, len);
				lenTotal+=len;
				if(config.handlerRead!=null)
				{
					Message msg=new Message();
					msg.what=MSG_HTTP_READ;
					msg.arg1=lenTotal;
					msg.arg2=connection.getContentLength();
					config.handlerRead.sendMessage(msg);
				}
			}
			bis.close();
			byteResponse.buf = baos.toByteArray();
			baos.close();
			// The cookie is taken only after the body has been read, so a failed read leaves
			// strSessionId unchanged.
			if(config.isSeCookie)
				setCookie(connection,strSessionId);
			return true;
		}
		catch(Exception e)
		{
			// An exception with no message is reported as a fixed connection-timeout text, without
			// the status code.
			if(e.getMessage()!=null)
				strErr.append(String.valueOf(code)+"  "+e.getMessage());
			else
				strErr.append("连接超时");
		}
		return false;
	}
	
	//get请求
	public static boolean SendToServer_Get(HttpConfig config,StringBuffer strResponse,StringBuffer strSessionId,StringBuffer strErr)
	{
		// readLine drops line breaks, so a reply of "a\nb" arrives as "ab". Text is appended as it
		// is read, so a failure partway through leaves partial text in strResponse along with the
		// error.
		strResponse.setLength(0);
		strErr.setLength(0);
		
		String strReceive="";
		try
		{
			if(!config.isFullUrl)
				config.strUrl=String.format("http://%s:%d",config.strIp,config.iPort)+config.strUrl;
			config.isFullUrl=true;
			URL objUrl=new URL(config.strUrl);
			HttpURLConnection connection=(HttpURLConnection)objUrl.openConnection();
			connection.setConnectTimeout(config.iConnTimeOut);
			connection.setReadTimeout(config.iReadTimeOut);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Cookie", strSessionId.toString());
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
			setHeader(connection, config.header);
			// connect sends the request; getInputStream then waits for the reply and throws for an
			// error status.
			connection.connect();
			BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
			String strTemp="";
			while((strTemp=reader.readLine()) != null)
			{
				strResponse.append(strTemp);
				strReceive+=strTemp;
			}
			reader.close();
			if(config.isSeCookie)
				setCookie(connection,strSessionId);
			return true;
		}
		catch(Exception e)
		{
			if(e.getMessage()!=null)
				strErr.append(e.getMessage());
			else
				strErr.append("连接超时");
		}
		return false;
	}
	

	public static boolean SendToServer_Get(HttpConfig config,GwBytes byteResponse,StringBuffer strSessionId,StringBuffer strErr)
	{
		// Same chunked read and handlerRead progress as the POST path; an exception with no
		// message is reported through its toString text.
		strErr.setLength(0);
		try
		{
			if(!config.isFullUrl)
				config.strUrl=String.format("http://%s:%d",config.strIp,config.iPort)+config.strUrl;
			config.isFullUrl=true;
			URL objUrl=new URL(config.strUrl);
			HttpURLConnection connection=(HttpURLConnection)objUrl.openConnection();
			connection.setConnectTimeout(config.iConnTimeOut);
			connection.setReadTimeout(config.iReadTimeOut);
			connection.setDoInput(true);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Cookie", strSessionId.toString());
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
			setHeader(connection, config.header);
			connection.connect();
			byte[] buf = new byte[config.count];
			BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			int len = 0; 
			int lenTotal=0;
			while(true)
			{
				len = bis.read(buf);
				if(len<0)
					break;
				baos.write(buf, 0, len);
				lenTotal+=len;
				if(config.handlerRead!=null)
				{
					Message msg=new Message();
					msg.what=MSG_HTTP_READ;
					msg.arg1=lenTotal;
					msg.arg2=connection.getContentLength();
					config.handlerRead.sendMessage(msg);
				}
			}
			bis.close();
			byteResponse.buf = baos.toByteArray();
			baos.close();
			if(config.isSeCookie)
				setCookie(connection,strSessionId);
			return true;
		}
		catch(Exception e)
		{
			if(e.getMessage()!=null)
				strErr.append(e.getMessage());
			else
				strErr.append(e.toString());
		}
		return false;
	}
	
	/**
	 * A null map adds nothing; each entry replaces any earlier value for the same key.
	 */
	private static void setHeader(HttpURLConnection connection,Map<String,String> header)
	{
		if(header!=null)
		{
			Set<String> set=header.keySet();
			Iterator<String> it=set.iterator();
			while(it.hasNext())
			{
				String key=it.next();
				String val=header.get(key);
				connection.setRequestProperty(key, val);
			}
		}
	}

	/**
	 * Keeps only the part before the first semicolon, so "JSESSIONID=abc; Path=/" is stored as
	 * "JSESSIONID=abc". Only one Set-Cookie value is read, and with no such header strSessionId is
	 * left unchanged.
	 */
	private static void setCookie(HttpURLConnection connection,StringBuffer strSessionId)
	{
		String cookie=connection.getHeaderField("Set-Cookie");
		if(cookie!=null)
		{
			// 没有属性的Cookie不含分号，此时取整个值
			int end=cookie.indexOf(";");
			String jsessionId=end>=0?cookie.substring(0,end):cookie;
			strSessionId.setLength(0);
			strSessionId.append(jsessionId);
		}
	}

	
	//带参数表单请求
    public static String generateMultipartBoundary() 
    {
        // The length 12 + nextInt(9) gives 12 to 20 random characters after the fixed prefix. The
        // result must be stored in config.multipartBoundary before createFileBytes is called, and
        // the request's Content-Type must name the same boundary.
        Random rand = new Random();
        char[] chars = new char[12 + rand.nextInt(9)];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)];
        }
        
        return "===GwAndroidBoundary" + new String(chars);
    }
    /**
     * Returns false without touching byteFile when fileMap is null or empty. Text parts come
     * first, then one part per file, each written as "--boundary", CRLF, headers, a blank line,
     * the content and CRLF. Values are URL-encoded, so a space becomes "+". strErr is appended to,
     * not cleared.
     */
    public static boolean createFileBytes(Map<String,String>propertyMap,HttpConfig config,Map<String,File> fileMap,GwBytes byteFile,StringBuffer strErr)
    {
    	if(fileMap==null || fileMap.isEmpty())
    		return false;
    	ByteArrayOutputStream  baos = new ByteArrayOutputStream ();
    	try
        {
    		if(propertyMap!=null)
    		{
	    		for(Map.Entry<String, String> propertyEntry:propertyMap.entrySet())
	    		{
	    			baos.write(("--" + config.multipartBoundary).getBytes());
	            	baos.write(LINE_FEED.getBytes());
	            	baos.write(("Content-Disposition: form-data; name=\"" + propertyEntry.getKey() + "\"" + "\r\n\r\n").getBytes());
	            	baos.write(URLEncoder.encode(propertyEntry.getValue()).getBytes());
	            	baos.write(LINE_FEED.getBytes());
	    		}
    		}
        	for(Map.Entry<String, File> fileEntry:fileMap.entrySet())
        	{	
        		String fileName = fileEntry.getValue().getName();
	            baos.write(("--" + config.multipartBoundary).getBytes());
	            baos.write(LINE_FEED.getBytes());
	            baos.write(("Content-Disposition: form-data; name=\"" + fileEntry.getKey() + "\"; filename=\"" + fileName+"\"" ).getBytes());
	            baos.write(LINE_FEED.getBytes());
	            baos.write(("Content-Type: application/octet-stream").getBytes());
	            baos.write(LINE_FEED.getBytes());
	            baos.write(LINE_FEED.getBytes());
    			InputStream iStream = null;
    			// The whole file is copied into baos, so the finished body holds every file in
    			// memory at once.
    			iStream = new FileInputStream(fileEntry.getValue());
    			int bytesRead;
    			byte[] buffer = new byte[1024*256];
    			while ((bytesRead = iStream.read (buffer)) != -1 ) 
    			{
    				baos.write (buffer, 0, bytesRead);
    			}
    			iStream.close ();
    			baos.write(LINE_FEED.getBytes());
        	}
            // The closing delimiter adds "--" after the boundary and has no trailing CRLF.
            baos.write(("--" + config.multipartBoundary+"--").getBytes());
            byteFile.buf=baos.toByteArray();
            baos.close();
        }
        catch (Exception e) 
    	{
        	strErr.append(e.getMessage());
        	return false;
		}
    	return true;
    }
	
    /**
     * Runs the text POST on a new thread and blocks the caller in join until it ends; the worker's
     * writes to the buffers are visible after join. If join is interrupted, false is returned at
     * once while the worker keeps running and can still write to the same buffers.
     */
    public static boolean SendToServer_Post_Thread(final HttpConfig config,final String strRequest,final StringBuffer strResponse,final StringBuffer strSessionId,final StringBuffer strErr)
	{
		strErr.setLength(0);
		strResponse.setLength(0);
		class PostThread extends Thread
		{
			public boolean bResult=true;
			@Override
			public void run() 
			{
				bResult=SendToServer_Post(config,strRequest,strResponse,strSessionId,strErr);
			}
		};
		PostThread t=new PostThread();
		t.start();
		try
		{
			t.join();
		}
		catch(Exception e)
		{
			strErr.append(e.getMessage());
			return false;
		}
		return t.bResult;
	}
    
    /**
     * Same blocking pattern for a byte request with a text reply; strResponse is cleared inside
     * the POST it calls.
     */
    public static boolean SendToServer_Post_Thread(final HttpConfig config,final GwBytes byteRequest,final StringBuffer strResponse,final StringBuffer strSessionId,final StringBuffer strErr)
	{
		strErr.setLength(0);
		class PostThread extends Thread
		{
			public boolean bResult=true;
			@Override
			public void run() 
			{
				bResult=SendToServer_Post(config,byteRequest,strResponse,strSessionId,strErr);
			}
		};
		PostThread t=new PostThread();
		t.start();
		try
		{
			t.join();
		}
		catch(Exception e)
		{
			strErr.append(e.getMessage());
			return false;
		}
		return t.bResult;
	}
    
    /**
     * Blocking text GET on a new thread; both outputs are cleared before the thread starts.
     */
    public static boolean SendToServer_Get_Thread(final HttpConfig config,final StringBuffer strResponse,final StringBuffer strSessionId,final StringBuffer strErr)
	{
		strErr.setLength(0);
		strResponse.setLength(0);
		class GetThread extends Thread
		{
			public boolean bResult=true;
			@Override
			public void run() 
			{
				bResult=SendToServer_Get(config,strResponse,strSessionId,strErr);
			}
		};
		GetThread t=new GetThread();
		t.start();
		try
		{
			t.join();
		}
		catch(Exception e)
		{
			strErr.append(e.getMessage());
			return false;
		}
		return t.bResult;
	}
    
    /**
     * Blocking byte GET on a new thread; byteResponse.buf is replaced only on success.
     */
    public static boolean SendToServer_Get_Thread(final HttpConfig config,final GwBytes byteResponse,final StringBuffer strSessionId,final StringBuffer strErr)
	{
		strErr.setLength(0);
		class GetThread extends Thread
		{
			public boolean bResult=true;
			@Override
			public void run() 
			{
				bResult=SendToServer_Get(config,byteResponse,strSessionId,strErr);
			}
		};
		GetThread t=new GetThread();
		t.start();
		try
		{
			t.join();
		}
		catch(Exception e)
		{
			strErr.append(e.getMessage());
			return false;
		}
		return t.bResult;
	}
    
    
    /**
     * getContentLength sends a request with the connection's default method and returns the length
     * header. It returns -1 when the server sends no length or when any exception occurs.
     */
    public static int getFileLength(String url)
    {    	
    	try
		{		
			URL objUrl=new URL(url);			
			HttpURLConnection connection = (HttpURLConnection) objUrl.openConnection();		
			return connection.getContentLength();	
		}
		catch(Exception e)
		{
			return -1;
		}
    }
}
