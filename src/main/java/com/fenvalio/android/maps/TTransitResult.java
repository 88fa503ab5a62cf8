package com.fenvalio.android.maps;

import java.util.ArrayList;

/**
 * 换乘结果的封装类
 */
public class TTransitResult {
    /** 换乘路段的列表 */
    private ArrayList<TTransitLine> mLines = null;
    /** 换乘的类型 */
    private int mType = 0;
    /** 是否含有地铁 */
    private boolean mHasSubway = false;
    /** 换乘查询返回的来的字符串结果*/
    private String mResult = null;

    /** 
     * 构造函数
     */
    TTransitResult() {
        mLines = new ArrayList<TTransitLine>();
    }
    
    /**
     * 设置换乘路段信息
     */
    void setTransitLines(ArrayList<TTransitLine> lines) {
        // Keeps the caller's list itself, and may set it to null.
        mLines = lines;
    }

    /**
     * 获取换乘路段信息
     */
    public ArrayList<TTransitLine> getTransitLines() {
        return mLines;
    }
    
    /**
     * 设置换乘线路的类型
     */
    void setType(int type) {
        mType = type;
    }

    /**
     * 获取换乘线路的类型
     */
    public int getType() {
        return mType;
    }
    
    /**
     * 设置是否含有地铁
     */
    void setHasSubway(boolean hasSubway) {
        mHasSubway = hasSubway;
    }

    /**
     * 获取是否含有地铁
     */
    public boolean hasSubWay() {
        return mHasSubway;
    }

    /**
     * 设置换乘查询的Json结果信息
     */
    final void setResult(String result) {
        mResult = result;
    }

    /** 
     * 转换为Json结果信息
     */
    @Override
    public String toString() {
        // Returns the raw string given to setResult, or null if it was never set.
        return mResult;
    }

    /** 
     * 将换乘查询返回的Json反解释为结果对象
     * @param result 请求返回的Json字符串.
     * @return 结果对象; 如果字符串为空,则返回null
     * @throws Exception 解析失败时抛出的异常.
     */
    public final static TTransitResult toObject(String result) throws Exception {
        // Null or empty input returns null instead of throwing, and so does text that is not JSON.
        // Other parse errors from unPackageJson propagate to the caller.
        if (result == null || result.length() == 0) {
            return null;
        }

        // Parsing is delegated to unPackageJson of a TBusRoute built with null.
        TBusRoute tr = new TBusRoute(null);
        return tr.unPackageJson(result);
    }
}
