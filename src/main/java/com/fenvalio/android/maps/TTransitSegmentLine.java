/*
 * Holds one bus line within a transit segment: id, name, station count, travel time, walking time,
 * length, direction and the coordinate list of its path. Values are set through package-private
 * setters and read through public getters. Only the point list has a non-null default; length
 * starts at 0 and direction at null until they are set.
 */
package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 换乘结果的公交线路对象
 */
public class TTransitSegmentLine {
    /** 公交线路的UUID */
    private String mUuid = null;
    /** 公交线路的名称 */
    private String mLineName = null;
    /** 经过的站点的数目 */
    private int mStationCount = 0;
    /** 换乘的用时 */
    private int mCostTime = 0;
    /**  步行时间*/
    private int mTransferTime = 0;
    /** 长度*/
    private int mLength;
    /**  行驶方向*/
    private String mDirection;
    /** 线路坐标列表 */
    private ArrayList<GeoPoint> mPoints = null;

    /** 
     * 构造函数
     */
    TTransitSegmentLine() {
        // Starts empty, so getShapePoints returns an empty list until setShapePoints is called.
        mPoints = new ArrayList<GeoPoint>();
    }
    
    /**
     * 设置公交线路的UUID
     */
    void setId(String uuid) {
        mUuid = uuid;
    }

    /**
     * 获取公交线路的ID
     */
    public String getId() {
        return mUuid;
    }
    
    /**
     * 设置公交线路的名称
     */
    void setName(String lineName) {
        mLineName = lineName;
    }

    /**
     * 获取公交线路的名称
     */
    public String getName() {
        return mLineName;
    }

    /**
     * 设置公交线路的经过站点数目
     */
    void setStationCount(int count) {
        mStationCount = count;
    }

    /**
     * 获取公交线路的经过站点数目
     */
    public int getStationCount() {
        return mStationCount;
    }

    /**
     * 设置公交线路的换乘用时
     */
    void setCostTime(int time) {
        mCostTime = time;
    }

    /**
     * 获取公交线路的换乘用时
     */
    public int getCostTime() {
        return mCostTime;
    }

    /**
     * 设置换乘路段的步行时间
     */
    void setTransferTime(int transferTime) {
        // Kept in a field of its own, apart from mCostTime; neither setter changes the other
        // value.
        mTransferTime = transferTime;
    }

    /**
     * 获取换乘路段的步行时间
     */
    public int getTransferTime() {
        return mTransferTime;
    }

    /**
     * 设置换乘路段长度
     */
    void setLength(int distance) {
        // The length is stored as an int here, while TTransitLine stores its length as a float.
        mLength = distance;
    }

    /**
     * 换乘路段长度
     */
    public int getLength() {
        return mLength;
    }
    
    /**
     * 设置换乘路段方向
     */
    void setDirection(String direction) {
        mDirection = direction;
    }

    /**
     * 获取换乘路段方向
     */
    public String getDirection() {
        return mDirection;
    }

    /**
     * 设置公交线路坐标列表
     */
    void setShapePoints(ArrayList<GeoPoint> points) {
        // Stores the caller's list itself, so later edits to it show through getShapePoints.
        mPoints = points;
    }

    /**
     * 获取公交线路坐标列表
     */
    public ArrayList<GeoPoint> getShapePoints() {
        return mPoints;
    }
}
