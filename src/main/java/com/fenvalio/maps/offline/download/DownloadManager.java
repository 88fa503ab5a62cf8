/*
 * Coordinates offline map downloads: it keeps a list of DownloadTask records saved as info files,
 * runs at most MAX_CONCURRENT DownloadThread workers, and reports changes through a
 * DownloadListener. A background thread posts a tick once a second to a Handler. Each tick runs
 * handleMessage on the handler's thread, which reads every worker's state, copies its byte count
 * into the matching task, and then completes, pauses or fails that task. The tick may then start
 * one waiting task. Tasks and workers are paired only by URL. The task list that startDownload and
 * the tick handler use is created by loadTasks.
 */
package com.fenvalio.maps.offline.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.Device.NetworkManager;
import com.fenvalio.maps.MapError;
import com.fenvalio.maps.offline.index.CatalogVersion;
import com.fenvalio.maps.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理
 */
public class DownloadManager implements Handler.Callback {
	
	//最大同时运行下载线程数
	public static int MAX_CONCURRENT=3; 
	
	//需要保留的最小存储空间
	public static int MIN_RESERVE_BYTES=1024*64;	
	
	/**
	 * Marker carried in arg1 of each tick message; handleMessage ignores any message whose arg1
	 * differs.
	 */
	private static final int MSG_TICK=1;
	
	/**
	 * Only checked for null: with no context set, isNetworkAllowed accepts any network.
	 */
	private Context context=null;
	/**
	 * 自动下载标志，如果允许自动下载，则空出线程后自动开始等待队列中的任务
	 */
	private boolean autoDownload=false;
	// 正在运行的下载线程
	private List<DownloadThread> workers=null;
	// 全部下载任务队列
	private ArrayList<DownloadTask> tasks=null;
	/**
	 * Paths are built by plain string concatenation, so infoDir and downloadDir must end with a
	 * path separator.
	 */
	private String infoDir;
	private String downloadDir;      //下载目录
	
	/**
	 * Null after stop(); handleMessage then ignores ticks, and startDownload or resumeTask create
	 * and start a new one.
	 */
	private Thread monitorThread=null;
	private DownloadListener listener=null;
	/**
	 * Created with this object as callback, so every tick message is delivered to handleMessage on
	 * the thread that owns the handler.
	 */
	private Handler handler;
	
	/**
	 * 设置下载状态回调接口
	 * @param listener
	 */
	public void setListener(DownloadListener listener) {
		this.listener=listener;
	}
	
	/**
	 * 每秒发送一次刷新消息
	 */
	public class RefreshThread extends Thread {
		
		@Override
		public void run() {
			
			// Ticks once a second until stop() interrupts the thread.
			while(true) {
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				
				// Posting through the handler moves the work onto the handler's thread, so the
				// task and worker lists are changed there and not on this background thread.
				Message message=handler.obtainMessage();
				message.arg1=MSG_TICK;
				handler.sendMessage(message);
			}
		}
	}
	
	/**
	 * The tick thread starts here, but ticks do nothing until loadTasks has created the task list.
	 */
	public DownloadManager() {
		workers=new ArrayList<DownloadThread>();
		monitorThread=new Thread(new RefreshThread());
		monitorThread.start();
		
		handler=new Handler(this);
	}
	
	public void setAutoDownload(boolean flag) {
		autoDownload=flag;
	}
	
	public void setDownloadDir(String _downloadDir) {
		downloadDir=_downloadDir;
	}
	
	/**
	 * 设置信息目录
	 * @param _infoDir
	 */
	public void setInfoDir(String _infoDir) {
		infoDir=_infoDir;
	}
	
	public void setContext(Context ctx) {
		context=ctx;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		
		if(monitorThread==null)return true;
		if(tasks==null||workers==null) return true;
		if(msg.arg1!=MSG_TICK) return true;
		
		DownloadTask task;
		DownloadThread worker;
		
		// Walks the workers from the end, so removing entry i leaves the unvisited lower indices
		// where they were.
		for(int i=workers.size()-1;i>=0;i--){
			// pauseAll() 可能已经移除了多个线程
			if(i>=workers.size()) continue;

			worker=workers.get(i);	
			// A worker with no matching task is left alone and keeps running.
			task=findTaskByUrl(worker.url);
			if(task==null) continue;
			
			switch(worker.getState()) {
				
				// Copies the final count into the task before completeTask deletes the info file,
				// renames the temp file and drops the task.
				case DownloadThread.STATE_DONE:		// 下载完成
					task.progress=worker.getDownloadedBytes();
					worker.stop();		// 删除下载线程
					workers.remove(i);
					completeTask(task);	//完成任务
					break;
				case DownloadThread.STATE_RUNNING:	// 下载中
					// check if downloading
					if(task.progress == worker.getDownloadedBytes())
					{
						// A byte count unchanged since the last tick sends no callback.
						break;
					}
					task.progress=worker.getDownloadedBytes();	// 更新下载进度
					if(listener != null)
					{
						// Progress is reported through onError with the OK code, so a listener
						// gets one call per tick that saw new bytes.
						listener.onError(task.cityName, task.mapType, MapError.TERROR_OFFLINE_OK);
					}
					break;
				case DownloadThread.ERROR_REQUEST:	// 出错啦
					if(listener!=null){
						listener.onError(task.cityName,task.mapType,MapError.TERROR_OFFLINE_NET_REQUEST_ERROR);
					}
					// pauseTask stops the worker, removes it from workers and saves the task to
					// its info file, so the task stays paused until it is resumed.
					pauseTask(task);
					break;
				case DownloadThread.ERROR_RESPONSE:	// 出错
					if(listener!=null){
						listener.onError(task.cityName,task.mapType,MapError.TERROR_OFFLINE_NET_CONNECTION_ERROR);
					}
					pauseTask(task);
					break;
				case DownloadThread.ERROR_TIMEOUT:
					if(listener!=null){
						listener.onError(task.cityName,task.mapType,MapError.TERROR_OFFLINE_NET_TIMEOUT);
					}
					pauseTask(task);
					task.setStatus(DownloadTask.DownloadStatus.STATUS_PAUSE);
					break;
				case DownloadThread.ERROR_NO_SPACE:
					if(listener!=null){
						listener.onError(task.cityName,task.mapType,MapError.TERROR_OFFLINE_LACK_OF_STORAGE_SPACE);
					}
					// Lack of storage pauses every task, not only this one; pauseAll may remove
					// several workers, which is why the index is checked at the top of the loop.
					pauseAll();
					break;
				case DownloadThread.STATE_INIT:		// 还在初始化
					// A worker still in STATE_INIT on a tick is paused instead of being left to
					// wait.
					pauseTask(task);        //停止下载
					break;
			}
		}
		// Runs after the scan so slots freed on this tick can be reused; it starts at most one
		// waiting task per tick.
		startNextWaiting();
		
		return true;
	}
	
	/**
	 * With no context set, every network is accepted; otherwise downloads need Wi-Fi as
	 * NetworkManager reports it.
	 */
	private boolean isNetworkAllowed() {
		
		if(context==null) {
			return true;
		}
		// 只允许在wifi下下载
		if(NetworkManager.isWIFIOpen()){
			return true;
		}
		
		return false;
	}

	/**
	 * 开始一个等待中的任务
	 */
	private boolean startNextWaiting() {
		
		// Without auto-download, a waiting task only starts through resumeTask or startDownload.
		if(!autoDownload)return false;
		if(!isNetworkAllowed()) {
			return false;
		}
		// The limit counts tasks in LOADING status, not entries in workers.
		if(getLoadingCount()>=MAX_CONCURRENT) {
			return false;
		}
		
		// Picks the first WAIT task in list order: loaded tasks sorted by info file name, with new
		// tasks appended after them.
		for(DownloadTask task : tasks){
			if(task.getStatus()==DownloadTask.DownloadStatus.STATUS_WAIT){
				resumeTask(task);		// 重新开始任务
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 查找正在工作的下载线程
	 * @param task
	 * @return
	 */
	private DownloadThread findThread(DownloadTask task) {
		if(workers==null) return null;
		for(DownloadThread thread:workers){
			if(thread.url.equals(task.url)){
				return thread;
			}
		}
		
		return null;
	}
	
	/**
	 * 载入已经保存的任务
	 * @return 任务数量
	 */
	public int loadTasks(){
		// Without an info directory the task list is left as it was, and it may still be null.
		if(infoDir==null) return 0;
		
		// Reuses the existing list object, so a list returned earlier by getTasks sees the reload.
		if(tasks!=null){
			tasks.clear();
		}else{
			tasks=new ArrayList<DownloadTask>();
		}

		try{
			List<String> lstInfos = null;
			lstInfos = StorageUtils.listSorted(infoDir, String.CASE_INSENSITIVE_ORDER);
			for( String sInfo : lstInfos){
				if(false==sInfo.endsWith(DownloadTask.INFO_SUFFIX))
					continue;

				DownloadTask task=new DownloadTask();            //创建一个任务
				// The task is added even when loadInfo returns false, holding whatever fields were
				// read.
				task.loadInfo(infoDir+sInfo);           //载入任务

				if(task!=null){
					//检测下载文件是否存在
					String fileName=task.getTempFileName();			
					// A missing temp file means nothing has been downloaded yet, so the saved
					// progress is reset to 0.
					File tempFile=new File(downloadDir+fileName);
					if(!tempFile.exists()) {
						task.progress = 0;
					}
					//找到下载线程
					DownloadThread thread=findThread(task);
					// A worker still running for the same URL marks the task LOADING with its live
					// byte count; otherwise the task keeps the status that loadInfo gave it.
					if(thread!=null){
						task.setStatus(DownloadTask.DownloadStatus.STATUS_LOADING); //设为下载状态
						task.progress=thread.getDownloadedBytes();
					}

					tasks.add(task);
				}
			}
		}catch(Exception e){
			// Any failure ends the scan, and the tasks read so far stay in the list.
			e.printStackTrace();
		}
	
		return tasks.size();
	}
	
	/**
	 * Returns the live list, not a copy; it is null until loadTasks runs with an info directory
	 * set.
	 */
	public ArrayList<DownloadTask> getTasks(){
		return tasks;
	}
	
	/**
	 * 搜索任务
	 * @param prefix 城市名中要包含的字符串
	 * @return
	 */
	public ArrayList<DownloadTask> searchTasks(String prefix){
		// Matches the text anywhere in the city name, not only at the start; returns null before
		// loadTasks and an empty list when nothing matches.
		if(tasks==null) return null;
		
		ArrayList<DownloadTask> results=new ArrayList<DownloadTask>();
		for(DownloadTask task:tasks){
			if(task.cityName.contains(prefix)){
				results.add(task);
			}
		}
		
		return results;
	}
	
	/**
	 * 通过地址和类型查找任务
	 * @param cityName 城市简称
	 * @param type 地图类型
	 * @return
	 */
	public DownloadTask findTask(String cityName,int type){
		if(tasks==null) return null;
		
		for(DownloadTask task:tasks) {
			// This is also a substring match, so the first task in list order whose name contains
			// cityName and whose type matches is returned.
			if(task.cityName.contains(cityName)&&task.mapType==type) {
				return task;
			}
		}
		
		return null;
	}
	
	/**
	 * 通过URL查找正在下载的线程
	 * @param url
	 * @return
	 */
	private DownloadThread findThreadByUrl(String url){
		if(url==null) return null;
		
		for(DownloadThread thread:workers){
			if(thread.url!=null && thread.url.equals(url)){
				return thread;
			}
		}
		
		return null;
	}
	
	/**
	 * 通过URL找任务
	 * @param url
	 * @return
	 */
	private DownloadTask findTaskByUrl(String url) {
		if(url==null) return null;
		
		// Needs the list created by loadTasks; URL equality is the only link between a worker and
		// its task.
		for(DownloadTask task:tasks){
			if(task.url.equals(url)){
				return task;
			}
		}
		
		return null;
	}
	
	/**
	 * 返回正在执行的线程个数
	 * @return
	 */
	public int getLoadingCount(){
		// A task can still be marked LOADING after its worker has finished or failed, until the
		// next tick handles that worker.
		if(tasks==null) return 0;
		
		int count=0;
		for(DownloadTask task:tasks){
			if(task.getStatus()==DownloadTask.DownloadStatus.STATUS_LOADING){
				count++;
			}
		}
		return count;
	}
	
	/**
	 * 为新任务开启下载线程
	 * 下载任务同时执行的最大任务数为3
	 * @param cityname 城市简称
	 * @param catalog 下载目录项
	 */
	public MapError startDownload(String cityname, CatalogVersion catalog){
		MapError ret = MapError.TERROR_OFFLINE_OK;
		if(monitorThread==null) {
			monitorThread=new Thread(new RefreshThread());
			monitorThread.start();
		}
		
		if(catalog == null)
		{
			return MapError.TERROR_OFFLINE_FAILED;
		}
		
		// A catalog URL already in the list is resumed instead of creating a second task;
		// resumeTask then notifies the listener itself.
		DownloadTask existtask = findTaskByUrl(catalog.url);
		if(existtask != null)
		{
			return resumeTask(existtask);
		}
		
		ret = MapError.TERROR_OFFLINE_FAILED;
		DownloadTask task=new DownloadTask(cityname,catalog);
		
		//保存信息文件
		String infoPath=infoDir+task.getInfoFileName();
		// The task joins the list only if its info file could be written; otherwise it is dropped
		// and FAILED is reported.
		if(task.writeInfo(infoPath)) {
			
			DownloadThread downloader;
			DownloadTask.DownloadStatus status = DownloadTask.DownloadStatus.STATUS_PAUSE;
			tasks.add(task);  			//添加到队列中
			
			// The checks run in order (slot limit, storage, network), and only the first one that
			// fails sets the result.
			if(getLoadingCount() >= MAX_CONCURRENT){	//超过最大并行执行任务数，放入等待队列
				// When auto-download is on, startNextWaiting starts a waiting task on a later
				// tick.
				status = DownloadTask.DownloadStatus.STATUS_WAIT;
				ret = MapError.TERROR_OFFLINE_MAX_DOWNLOAD;
			}else if(StorageUtils.getExternalFreeBytes()<=(catalog.size + MIN_RESERVE_BYTES)){
				ret = MapError.TERROR_OFFLINE_LACK_OF_STORAGE_SPACE;
			}else if(isNetworkAllowed()) {		//判断网络
				String tmpFileName=task.getTempFileName();
				String filePath=downloadDir+tmpFileName;
				downloader=new DownloadThread(filePath,catalog.url);//创建下载线程
				
				// start can return true with the worker already DONE when the whole file exists;
				// the next tick then completes the task.
				if(downloader.start(DownloadThread.MODE_FRESH)) {	//开启下载线程
					workers.add(downloader);		//加入工作队列
					status = DownloadTask.DownloadStatus.STATUS_LOADING;
					ret = MapError.TERROR_OFFLINE_OK;
				}
			} else	ret = MapError.TERROR_OFFLINE_NOWIFI;
			
			// Status stays PAUSE unless a branch above changed it, which includes the case where
			// start fails.
			task.setStatus(status);		//设置任务状态
		}
		
		if(listener!=null) {
			listener.onStarted(cityname,catalog.type,ret);
		}
		
		return ret;
	}
	
	/**
	 * 开始一个任务的下载
	 * @param task 下载任务
	 */
	public MapError resumeTask(DownloadTask task){
		// Starts from PAUSE and FAILED; the branches below may replace them, and the chosen status
		// is written to the task at the end.
		DownloadTask.DownloadStatus status = DownloadTask.DownloadStatus.STATUS_PAUSE;
		MapError ret = MapError.TERROR_OFFLINE_FAILED;

		if(monitorThread==null) {
			monitorThread=new Thread(new RefreshThread());
			monitorThread.start();
		}
		
		if(task.getStatus() == DownloadTask.DownloadStatus.STATUS_LOADING)
		{
			ret=MapError.TERROR_OFFLINE_OK;
		}
		else if(getLoadingCount()>=MAX_CONCURRENT)
		{
			status = DownloadTask.DownloadStatus.STATUS_WAIT;
			ret = MapError.TERROR_OFFLINE_MAX_DOWNLOAD;
		}
		else if(StorageUtils.getExternalFreeBytes()<=(task.totalSize-task.progress + MIN_RESERVE_BYTES)){
			ret = MapError.TERROR_OFFLINE_LACK_OF_STORAGE_SPACE;
		}else if(isNetworkAllowed()) {
			String tmpFileName=task.getTempFileName();
			String filePath=downloadDir+tmpFileName;
			
			DownloadThread worker =new DownloadThread(filePath,task.url);
			
			// Resume mode continues from the temp file's current length through a Range request.
			if(worker.start(DownloadThread.MODE_RESUME)) {
				status = DownloadTask.DownloadStatus.STATUS_LOADING;
				workers.add(worker);
				ret=MapError.TERROR_OFFLINE_OK;
			}
		}else ret = MapError.TERROR_OFFLINE_NOWIFI;
		
		task.setStatus(status);
		
		if(listener!=null){
			listener.onStarted(task.cityName,task.mapType,ret);
		}
		
		return ret;
	}
	
	/**
	 * 暂停任务的下载
	 * @param task 下载任务
	 * @return
	 */
	public MapError pauseTask(DownloadTask task){
		MapError ret = MapError.TERROR_OFFLINE_FAILED;
		// A task that is already paused counts as success, and nothing else is done.
		if(task.getStatus() == DownloadTask.DownloadStatus.STATUS_PAUSE){
			ret = MapError.TERROR_OFFLINE_OK;
		}else{
			// Set before looking for a worker, so a task with no worker (for example a WAIT task)
			// still becomes paused, though that case returns FAILED.
			task.setStatus(DownloadTask.DownloadStatus.STATUS_PAUSE);		// 设置状态
			
			//找到下载线程
			DownloadThread thread=findThreadByUrl(task.url);
			if(thread != null){
				thread.stop();       //停止下载
				
				//线程列表中删除线程
				workers.remove(thread);
				
				//更新信息文件
				String infoPath=infoDir+task.getInfoFileName();
				// Saves to the info file the progress last copied by a tick.
				task.writeInfo(infoPath);
				
				ret = MapError.TERROR_OFFLINE_OK;
			}
		}
		if(listener!=null){
			listener.onPaused(task.cityName,task.mapType,ret);
		}
		
		return ret;
	}
	
	/**
	 * 暂停所有下载任务
	 * @return 所有已暂停任务的个数
	 */
	public int pauseAll() {
		// Counts tasks that were already paused as well as those stopped now, and each pauseTask
		// call also fires onPaused.
		int count=0;
		if(tasks==null||tasks.size()==0) {
			return 0;
		}
		for(DownloadTask task:tasks){
			if(pauseTask(task) == MapError.TERROR_OFFLINE_OK)
			count++; 
		}
		
		return count;
	}
	/**
	 * 删除一个任务
	 * @param task
	 * @return
	 */
	public boolean deleteTask(DownloadTask task){
		//找到下载线程
		DownloadThread thread=findThreadByUrl(task.url);
		//从下载线程列表中删除
		if(thread!=null){
			// The worker is stopped and dropped first; then the temp and info files are deleted
			// and the task is removed, and true is returned whether or not the deletes succeed.
			thread.stop();
			workers.remove(thread);
		}
		
		//删除下载文件
		String tmpFilePath=downloadDir+task.getTempFileName();
		File tmpFile=new File(tmpFilePath);
		tmpFile.delete();
		
		//删除信息文件
		String infoFilePath=infoDir+task.getInfoFileName();
		File infoFile=new File(infoFilePath);
		infoFile.delete();
		
		//从任务列表中删除
		tasks.remove(task);
		return true;
	}
	
	/**
	 * 完成任务
	 * @param task
	 * @return
	 */
	private boolean completeTask(DownloadTask task){	
		//删除任务信息文件
		String infoFilePath=infoDir+task.getInfoFileName();
		// The info file is deleted first, so even if the rename fails, loadTasks will not load
		// this task again.
		File infoFile=new File(infoFilePath);
		infoFile.delete();
		
		//修改下载文件名称
		String tmpFilePath=downloadDir+task.getTempFileName();
		File tmpFile=new File(tmpFilePath);
		// Renames the temp file to the name taken from the URL, for example city.tmp to city.zip.
		tmpFile.renameTo(new File(downloadDir+task.getFileName()));

		//设置任务状态
		task.setStatus(DownloadTask.DownloadStatus.STATUS_DONE);
		//从下载队列中删除
		tasks.remove(task);
		
		// onFinished is called after the task has already left the list.
		if(listener!=null) {
			listener.onFinished(task.cityName,task.mapType,MapError.TERROR_OFFLINE_OK);
		}
		
		return true;
	}
	
	/**
	 * 退出
	 * @return
	 */
	public int stop(){
		// Pauses first so running workers stop and their tasks are saved. Then it interrupts the
		// ticker; setting it to null makes handleMessage ignore queued ticks and lets a later
		// start create a new ticker.
		int count=pauseAll();
		if(monitorThread!=null){
			monitorThread.interrupt();
			monitorThread=null;
		}
		return count;
	}
	
	/**
	 * 下载状态回调接口
	 */
	public interface DownloadListener {
		
		/**
		 * 下载启动时回调
		 * @param cityName
		 * @param type
		 * @param error
		 */
		void onStarted(String cityName,int type,MapError error);
		
		/**
		 * 下载暂停时回调
		 * @param cityName
		 * @param type
		 * @param error
		 */
		void onPaused(String cityName,int type,MapError error);
		
		/**
		 * 下载出错或进度更新时回调
		 * @param cityName
		 * @param type
		 * @param error
		 */
		void onError(String cityName,int type,MapError error);
		
		/**
		 * 下载完成回调
		 * @param cityName
		 * @param type
		 * @param error
		 */
		void onFinished(String cityName,int type,MapError error);
	}
	
}
