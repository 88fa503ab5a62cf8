/*
 * Describes one segment of a transit route: its type, start and end stations, and the bus lines
 * that serve it. Package-private setters let classes in this package build it, and public getters
 * expose the values.
 */
package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 换乘结果中换乘路段对象
 */
public class TTransitSegmentInfo {
    /** 换乘路段的公交线路列表 */
    private ArrayList<TTransitSegmentLine> mSegmentLines = null;
    /** 换乘路段的类型 */
    private int mSegmentType = 0;
    /** 换乘路段的起点 */
    private TBusStationInfo mStartStation = null;
    /** 换乘路段的终点 */
    private TBusStationInfo mEndStation = null;

    /** 
     * 构造函数 
     */
    TTransitSegmentInfo() {
        // Starts empty, so getSegmentLine returns an empty list rather than null before any lines
        // are set.
        mSegmentLines = new ArrayList<TTransitSegmentLine>();
    }
    
    /**
     * 设置换乘的路段起点信息
     */
    void setStart(TBusStationInfo start) {
        mStartStation = start;
    }

    /**
     * 获取路段起点信息
     */
    public TBusStationInfo getStart() {
        return mStartStation;
    }
    
    /**
     * 设置换乘的路段终点信息
     */
    void setEnd(TBusStationInfo end) {
        mEndStation = end;
    }

    /**
     * 获取路段终点信息
     */
    public TBusStationInfo getEnd() {
        return mEndStation;
    }
    
    /**
     * 设置换乘路段的类型
     */
    void setType(int segmentType) {
        mSegmentType = segmentType;
    }

    /**
     * 获取路段类型
     */
    public int getType() {
        return mSegmentType;
    }
    
    /**
     * 设置换乘路段的公交线路列表
     */
    void setSegmentLines(ArrayList<TTransitSegmentLine> segmentLines) {
        // Keeps the passed list itself rather than a copy, and null replaces the empty default.
        mSegmentLines = segmentLines;
    }

    /**
     * 获取换乘路段的公交线路列表
     */
    public ArrayList<TTransitSegmentLine> getSegmentLine() {
        return mSegmentLines;
    }
}
