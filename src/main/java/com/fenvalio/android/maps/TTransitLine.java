/*
 * Holds one transit route from a route search: its line name, travel time, length, station count
 * and segment list. Setters are package-private, so only classes in this package fill it in, while
 * getters are public.
 */
package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 换乘结果中换乘线路信息
 */
public class TTransitLine {
    /** 换乘线路的名称 */
    private String mLineName = null;
    /** 换乘路段的用时 */
    private int mCostTime = 0;
    /** 换乘路段的长度 */
    private float mLength = 0;
    /** 经过的站点的数目 */
    private int mStationCount = 0;
    /** 换乘路段的对象列表 */
    private ArrayList<TTransitSegmentInfo> mList = null;

    /** 
     * 构造函数 
     */
    TTransitLine() {
        // Starts empty, so getSegmentInfo returns an empty list rather than null until
        // setSegmentInfo is called.
        mList = new ArrayList<TTransitSegmentInfo>();
    }
    
    /**
     * 设置换乘线路的名称
     */
    void setName(String lineName) {
        mLineName = lineName;
    }

    /**
     * 获取换乘线路的名称
     */
    public String getName() {
        return mLineName;
    }
    
    /**
     * 设置换乘路段的长度
     */
    void setLength(float length) {
        mLength = length;
    }

    /**
     * 获取换乘路段的长度
     */
    public float getLength() {
        return mLength;
    }
    
    /**
     * 设置乘路段的用时
     */
    void setCostTime(int time) {
        mCostTime = time;
    }

    /**
     * 获取换乘路段的用时
     */
    public int getCostTime() {
        return mCostTime;
    }
    
    /**
     * 设置换乘路段经过的站点的数目
     */
    void setStationCount(int count) {
        mStationCount = count;
    }

    /**
     * 获取换乘路段经过的站点的数目
     */
    public int getStationCount() {
        return mStationCount;
    }
    
    /**
     * 设置换乘路段对象列表
     */
    void setSegmentInfo(ArrayList<TTransitSegmentInfo> segmentInfo) {
        // Keeps the passed list itself, so later changes to it show through getSegmentInfo;
        // passing null makes getSegmentInfo return null.
        mList = segmentInfo;
    }

    /**
     * 获取换乘路段的对象列表
     */
    public ArrayList<TTransitSegmentInfo> getSegmentInfo() {
        return mList;
    }
}
