/*
 * Runs offline map downloads, keeping map items (loaded from .dinf info files or created on
 * request) beside the download workers that fetch them, matched to each other by map URL. A
 * background thread posts a tick to a Handler once a second. On each tick handleMessage polls
 * every worker's state, copies received sizes into items, and finishes, stops or pauses them. It
 * then may start one waiting item. setMapPath and setDinfPath must be called first, because each
 * file path is built by plain string concatenation, so both paths need a trailing separator.
 */
package com.fenvalio.maps.offline.Downloading;

import android.os.Handler;
import android.os.Message;

import com.fenvalio.android.Device.NetworkManager;
import com.fenvalio.maps.Utils.UtilsFolder;
import com.fenvalio.maps.offline.AllCitys.MapItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfflineMapDownloadMan implements Handler.Callback {
/**
 * Cap on items in STATUS_LOADING, not on worker objects. Both start paths and downLoadWaitItem
 * check it.
 */
static public int MAX_DOWNLOAD_SIZE = 3;
/**
 * Extra room kept free in every storage check, on top of the bytes still needed.
 */
static public int MIN_FEE_STORAGESIZE = 64 * 1024; //最小保留空间
private static final int MSG_UPDATE_PROGRESS = 1;
private String mMapPath; //离线地图的存放路径
private String mDinfPath; //下载信息文件的存放路径

/**
 * One worker per running URL. Success, stop, pause and delete remove it.
 */
private List<OfflineMapDownload> mThreadList = null;//全部下载线程
/**
 * Success and deleteMap remove entries. searchMapFiles rebuilds the whole list.
 */
private ArrayList<MapDownloadItem> mMapList = null; //地图列表
//进度更新器
private Thread mThreadProgress = null;
/**
 * Used as a Runnable inside a new Thread. The handler thread does the list work, so this thread
 * never touches the lists.
 */
public class ProgressUpdateThread extends Thread{
public void run() {
while(true){
try {
Thread.sleep(1000);
} catch (InterruptedException e) {
e.printStackTrace();
// StopAllDownThread interrupts the thread to end it; the next startDownLoad starts a new one.
return;
}
Message msg = mHandler.obtainMessage();
msg.arg1 = MSG_UPDATE_PROGRESS;
mHandler.sendMessage(msg);
}
}
}
//下载状态接口
public interface MapDownloadListener{
/**
 * Codes used below: 0 ok, -1 failed, -3 disconnected, -4 error, -6 timeout, -9 queued, -10 storage
 * full, -11 no Wi-Fi.
 */
void onDownLoadStart(String strCity, int mapType, int code);
void onDownLoadStop(String strCity, int mapType, int code);
void onDownLoadData(String strCity, int mapType, int code);
void onDownLoadOver(String strCity, int mapType, int code);
}
private MapDownloadListener mListener = null;
public OfflineMapDownloadMan(){
mThreadList = new ArrayList<OfflineMapDownload>();
mMapList = new ArrayList<MapDownloadItem>();
mThreadProgress = new Thread(new ProgressUpdateThread());
mThreadProgress.start();
// Handler(Callback) binds to the constructing thread's Looper, so handleMessage runs on that
// thread.
mHandler = new Handler(this);
}
/**
 * Only gates automatic starts in downLoadWaitItem. Items are still marked STATUS_WAIT when it is
 * false.
 */
private boolean mEnableWaitStatus = false;
public void setEnableWaitStatus(boolean Status){
mEnableWaitStatus = Status;
}
public void setMapPath(String path){
mMapPath = path;
}
public void setDinfPath(String path){
mDinfPath = path;
}
public void setListener(MapDownloadListener listener){
mListener = listener;
}
private Handler mHandler; 
/**
 * Returns true so the Handler does no further handling of the message.
 */
public boolean handleMessage(Message msg) {
// After StopAllDownThread clears the ticker, ticks still queued are ignored.
if(mThreadProgress == null){
return true;
}
if(mMapList == null || mThreadList == null){
return true;
}
if(msg.arg1 == MSG_UPDATE_PROGRESS){
int siz = mThreadList.size();
// Walks backwards because success, stop and pause remove the worker at index i, and lower indexes
// stay valid.
for(int i = siz - 1;i >= 0;i --){
OfflineMapDownload dl = mThreadList.get(i);
MapDownloadItem item = getMapItem(dl.mUrl);
if(item == null){
continue;
}
switch(dl.GetState()){
case OfflineMapDownload.DOWNLOAD_SUCCESS:
{
// Stores the final size before onDownLoadOver renames the temp file and drops the item.
item.mDownedSize = dl.getReceivedSize();
dl.StopDownload();
mThreadList.remove(i);
onDownLoadOver(item);
}
break;
case OfflineMapDownload.DOWNLOAD_LOADING://接收中
// Reports only when the size changed since the last tick. A stalled worker at 2048 bytes gives no
// callback.
if(item.mDownedSize == dl.getReceivedSize()){
break;
}else{
item.mDownedSize = dl.getReceivedSize();
}
if(mListener != null){
mListener.onDownLoadData(item.mCityName, item.mMapType, 0);
}
break;
case OfflineMapDownload.DOWNLOAD_NONE:
stopDownLoad(item);
break;
case OfflineMapDownload.DOWNLOAD_ERROR:
if(mListener != null){
mListener.onDownLoadData(item.mCityName, item.mMapType, -4);
}
stopDownLoad(item);
break;
case OfflineMapDownload.DOWNLOAD_ERROR_DISCON:
if(mListener != null){
mListener.onDownLoadData(item.mCityName, item.mMapType, -3);
}
stopDownLoad(item);
break;
case OfflineMapDownload.DOWNLOAD_ERROR_TIMEOUT:
if(mListener != null){
mListener.onDownLoadData(item.mCityName, item.mMapType, -6);
}
pauseDownLoad(item);
break;
// Reports -10 for this item only. stopAll then fires onDownLoadStop for every item.
case OfflineMapDownload.DOWNLOAD_ERROR_FULL: //空间不足
if(mListener != null){
mListener.onDownLoadData(item.mCityName, item.mMapType, -10);
}
// With three workers and i = 2, stopAll empties mThreadList, i becomes min(2, 0) = 0, and the
// decrement ends the loop.
stopAll();
// stopAll also drops threads below i, so go on from the ones left.
i = Math.min(i, mThreadList.size());
break;
default:
break;
}
}
//有等待的项目则触发下载
downLoadWaitItem();
return true;
}
return true;
}
/**
 * Starts at most one item per call: the first STATUS_WAIT item in list order. Returns true even if
 * that start fails.
 */
private boolean downLoadWaitItem(){ //检查并触发下载
if(mEnableWaitStatus == false){
return false;
}
if(NetworkManager.isWIFIOpen() == false){ //不用无线网络
return false;
}
if(getDownloadingCount() >= MAX_DOWNLOAD_SIZE){
return false;
}
Iterator<MapDownloadItem> itr = mMapList.iterator();
while(itr.hasNext()){
MapDownloadItem item = itr.next();
if(item.getStatus() == MapDownloadItem.DownLoadStatus.STATUS_WAIT){
startDownLoad(item);
return true;
}
}
return false;
}
private OfflineMapDownload isDownLoadingInThread(MapDownloadItem item){
if(mThreadList == null){
return null;
}
Iterator<OfflineMapDownload> itr = mThreadList.iterator();
while(itr.hasNext()){
OfflineMapDownload dl = itr.next();
if(dl.mUrl.equals(item.mMapUrl)){
return dl;
}
}
return null;
}
/**
 * Clears the list before reading, so an exception partway through leaves only the items read so
 * far. Returns the count.
 */
public int searchMapFiles(){ //读取下载信息文件
if(mDinfPath == null){
return 0;
}
mMapList.clear();
try{
List<String> arrList = UtilsFolder.getListFile(mDinfPath, String.CASE_INSENSITIVE_ORDER);
if(arrList != null){
for(String name : arrList){
if(name.endsWith(".dinf") == false){ //后缀名
continue;
}
MapDownloadItem item = new MapDownloadItem();
if(item != null){
if(item.parserFile(mDinfPath + name)){
//读取下载文件的大小，并设置状态，若正在下载，则直接设置为下载中
String strTemp = item.getTempFile();
File file = new File(mMapPath + strTemp);
// A missing temp file resets progress to zero, so the next resume needs the full size free.
if(file.exists() == false){
item.mDownedSize = 0;
}
// New item objects replace old ones. Running workers are matched again by URL on each tick, so
// they carry on.
OfflineMapDownload dl = isDownLoadingInThread(item);
if(dl != null){
item.setStatus(MapDownloadItem.DownLoadStatus.STATUS_LOADING);
item.mDownedSize = dl.getReceivedSize();
}
mMapList.add(item);
}
}
}
}
}catch(Exception ex){
ex.printStackTrace();
}
return mMapList.size();
}
/**
 * The live list, which the handler thread changes as downloads finish.
 */
public ArrayList<MapDownloadItem> getMapList(){ //获得Map列表
return mMapList;
}
public ArrayList<MapDownloadItem> searchMap(String key){ //查找满足名称(key)的所有Map，并以列表方式返回
if(mMapList == null){
return null;
}
ArrayList<MapDownloadItem> arrList = new ArrayList<MapDownloadItem>();
Iterator<MapDownloadItem> itr = mMapList.iterator();
while(itr.hasNext()){
MapDownloadItem item = itr.next();
if(item.mCityName.contains(key)){
arrList.add(item);
}
}
return arrList;
}
/**
 * Substring match on the city name, so it returns the first name containing cityName.
 */
public MapDownloadItem searchMap(String cityName,int mapType){
if(mMapList == null){
return null;
}
Iterator<MapDownloadItem> itr = mMapList.iterator();
while(itr.hasNext()){
MapDownloadItem item = itr.next();
if(item.mCityName.contains(cityName) && item.mMapType == mapType){
return item;
}
}
return null;
}
/**
 * Skips workers with a null URL and returns the first equal match.
 */
private OfflineMapDownload getThread(String url){ //查找下载线程（按URL）
if(url == null){
return null;
}
Iterator<OfflineMapDownload> itr = mThreadList.iterator();
while(itr.hasNext()){
OfflineMapDownload item = itr.next();
if(item.mUrl == null){
continue;
}
if(item.mUrl.equals(url)){
return item;
}
}
return null;
}
private MapDownloadItem getMapItem(String mapUrl){
if(mapUrl == null)
return null;
Iterator<MapDownloadItem> itr = mMapList.iterator();
while(itr.hasNext()){
MapDownloadItem item = itr.next();
if(item.mMapUrl.equals(mapUrl)){
return item;
}
}
return null;
}
/**
 * Counts items by status, so waiting and paused items leave room for new starts.
 */
public int getDownloadingCount(){ //获得正在下载的项目数量
if(mMapList == null){
return 0;
}
int count = 0;
Iterator<MapDownloadItem> itr = mMapList.iterator();
while(itr.hasNext()){
MapDownloadItem item = itr.next();
if(item.getStatus() == MapDownloadItem.DownLoadStatus.STATUS_LOADING){
count++;
}
}
return count;
}
/**
 * An existing URL goes to the resume overload. A new item starts as PAUSE and keeps that status on
 * -10, -11 or a failed worker start.
 */
public int startDownLoad(String strCity, MapItem item){ 
if(item == null){
return -1;
}
if(mThreadProgress == null){
mThreadProgress = new Thread(new ProgressUpdateThread());
mThreadProgress.start();
}
// A 1,000,000-byte map needs more than 1,065,536 bytes free.
if(UtilsFolder.getExtStorageFreeSize() <= (item.mFileSize + MIN_FEE_STORAGESIZE)){ //空间不足
return -10;
}
MapDownloadItem mapItem = getMapItem(item.mMapUrl);
if(mapItem != null){ //原先该下载项目已经存在
return startDownLoad(mapItem);
}
int nRet = -1; //初始化无效返回值
MapDownloadItem.DownLoadStatus status = MapDownloadItem.DownLoadStatus.STATUS_PAUSE;
mapItem = new MapDownloadItem(strCity, item);
// The info file is saved before listing, so a failed save adds nothing and reports -1.
if(mapItem.saveFile(mDinfPath + mapItem.getDinfFile())){ //将下载信息文件保存到系统中
mMapList.add(mapItem);
//如果已达最大下载，则添加到等待队列中
if(getDownloadingCount() >= MAX_DOWNLOAD_SIZE){ //达到最大下载数，则等待，不妨碍保存
status = MapDownloadItem.DownLoadStatus.STATUS_WAIT;
nRet = -9;
}else if(UtilsFolder.getExtStorageFreeSize() <= (item.mFileSize + MIN_FEE_STORAGESIZE)){ //空间不足
nRet = -10;
}else if(NetworkManager.isWIFIOpen()){ //已使用wifi网络
String strMap = mMapPath + mapItem.getTempFile(); //临时文件名
OfflineMapDownload dl = new OfflineMapDownload(strMap, item.mMapUrl);  //临时文件名  地图地址
if(dl.StartDownload(OfflineMapDownload.DOWNLOAD_FLAG_NEW)){
mThreadList.add(dl);
status = MapDownloadItem.DownLoadStatus.STATUS_LOADING;
nRet = 0;
}
}else{
//没有WIFI网络
nRet = -11;
}
mapItem.setStatus(status);
}
if(mListener != null){
mListener.onDownLoadStart(strCity, item.mMapType, nRet);
}
return nRet;
}
/**
 * Resumes into the same temp file with the continue flag.
 */
public int startDownLoad(MapDownloadItem item){ //从已存在列表中提取信息，添加到下载列表
if(item == null){
return -1;
}
if(mThreadProgress == null){
mThreadProgress = new Thread(new ProgressUpdateThread());
mThreadProgress.start();
}
MapDownloadItem.DownLoadStatus status = MapDownloadItem.DownLoadStatus.STATUS_PAUSE;
int nRet = -1;//初始化无效返回值
// No second worker is made, but onDownLoadStart still fires with 0.
if(item.getStatus() == MapDownloadItem.DownLoadStatus.STATUS_LOADING){ //已经进入下载
nRet = 0; //已设置为下载中，故返回成功
status = MapDownloadItem.DownLoadStatus.STATUS_LOADING; // its download goes on
}else if(getDownloadingCount() >= MAX_DOWNLOAD_SIZE){ //下载数达到最大下载数，设置为等待下载
status = MapDownloadItem.DownLoadStatus.STATUS_WAIT;
nRet = -9;
}else if(UtilsFolder.getExtStorageFreeSize() <= (item.mFileSize - item.mDownedSize + MIN_FEE_STORAGESIZE)){
//剩余空间不足
nRet = -10;
}else if(NetworkManager.isWIFIOpen()){//检查WIFI是否开启
String strMap = mMapPath + item.getTempFile();
OfflineMapDownload dl = new OfflineMapDownload(strMap, item.mMapUrl);
if(dl.StartDownload(OfflineMapDownload.DOWNLOAD_FLAG_CONTINUE)){
status = MapDownloadItem.DownLoadStatus.STATUS_LOADING;
mThreadList.add(dl); //添加到下载线程里
nRet = 0;
}
}else{
//没有WIFI网络
nRet = -11;
}
item.setStatus(status);
if(mListener != null){
mListener.onDownLoadStart(item.mCityName, item.mMapType, nRet);
}
return nRet;
}
/**
 * A WAIT or LOADING item with no worker becomes PAUSE and returns -1. onDownLoadStop fires in
 * every case. item must not be null.
 */
public int stopDownLoad(MapDownloadItem item){
int nRet = -1;
if(item.getStatus() == MapDownloadItem.DownLoadStatus.STATUS_PAUSE){ //此项目已成功停止下载
nRet = 0;
}else{
item.setStatus(MapDownloadItem.DownLoadStatus.STATUS_PAUSE);
OfflineMapDownload dl = getThread(item.mMapUrl);
if(dl != null){
dl.StopDownload();
mThreadList.remove(dl);
// Saves the info file so the item can be resumed later.
item.saveFile(mDinfPath + item.getDinfFile());
nRet = 0;
}
}
if(mListener != null){
mListener.onDownLoadStop(item.mCityName, item.mMapType, nRet);
}
return nRet;
}
/**
 * Same steps as stopDownLoad. The handler uses it for timeouts.
 */
public int pauseDownLoad(MapDownloadItem item){
int nRet = -1;
if(item.getStatus() == MapDownloadItem.DownLoadStatus.STATUS_PAUSE){
nRet = 0;
}else{
item.setStatus(MapDownloadItem.DownLoadStatus.STATUS_PAUSE);
OfflineMapDownload dl = getThread(item.mMapUrl);
if(dl != null){
dl.StopDownload();
mThreadList.remove(dl);
item.saveFile(mDinfPath + item.getDinfFile());
nRet = 0;
}
}
item.setStatus(MapDownloadItem.DownLoadStatus.STATUS_PAUSE);
if(mListener != null){
mListener.onDownLoadStop(item.mCityName, item.mMapType, nRet);
}
return nRet;
}
/**
 * Counts items that return 0, which includes items that were already paused.
 */
public int stopAll(){
int nRet = 0;
if(mMapList == null || mMapList.size() == 0 ){
return 0;
}
MapDownloadItem item;
Iterator<MapDownloadItem> itr = mMapList.iterator();
while(itr.hasNext()){
item = itr.next();
if(stopDownLoad(item) == 0){
nRet++;
}
}
return nRet;
}
/**
 * Ignores the file-delete results and always returns true.
 */
public boolean deleteMap(MapDownloadItem item){
OfflineMapDownload dl = getThread(item.mMapUrl);
if(dl != null){
dl.StopDownload();
mThreadList.remove(dl);
}
//删除临时文件
String strLocalFile = mMapPath + item.getTempFile();
File file = new File(strLocalFile);
file.delete();
strLocalFile = mDinfPath + item.getDinfFile();
file = new File(strLocalFile);
//删除下载信息文件
file.delete();
mMapList.remove(item);
return true;
}
/**
 * Deletes the info file first, so searchMapFiles will not load a finished map again.
 */
private boolean onDownLoadOver(MapDownloadItem item){
//删除下载信息文件
String strLocalFile = mDinfPath + item.getDinfFile();
File file = new File(strLocalFile);
file.delete();
//重命名地图文件
strLocalFile = mMapPath + item.getTempFile();
file = new File(strLocalFile);
File fileNew = new File(mMapPath + item.getFileName());
// The renameTo result is not checked. The item is marked done either way.
file.renameTo(fileNew);
//改变状态，从列表中删除
item.setStatus(MapDownloadItem.DownLoadStatus.STATUS_DONE);
mMapList.remove(item);
if(mListener != null){
mListener.onDownLoadOver(item.mCityName, item.mMapType, 0);
}
return true;
}
/**
 * Stops every item, then ends the ticker.
 */
public int StopAllDownThread(){
int nRet = stopAll();
if(mThreadProgress != null){
mThreadProgress.interrupt();
mThreadProgress = null;
}
return nRet;
}
}
