/*
 * Repeating timer on a Handler bound to the Looper of the thread that constructs it, so all
 * callbacks run on that thread. startTimer schedules a Runnable that calls onTimer with the id and
 * then reposts itself after the interval. stopTimer removes it and reports onTimerEnd.
 */
package com.fenvalio.maps.Utils;

import android.os.Handler;

public class UtilTimer
{
    private OnTimerListener mListener;
    private Handler     mTimerHandler;
    private Runnable    mRunnable;
    private int         mTimerID;
    private boolean     mRunning;
    private long        mDelayMillis;

    public interface OnTimerListener
    {
        void onTimer (int nID);
        void onTimerEnd(int nID);
    };

    // 构造回调函数
    public UtilTimer (OnTimerListener listener)
    {
        mListener = listener;
        mTimerID = -1;
        mRunning = false;
        mDelayMillis = 0;

        mTimerHandler = new Handler ();
        mRunnable = new Runnable ()
        {
            @Override
            public void run()
            {
                // 定时器运行时按时间间隔回调，并重新投递自身
                if (!mRunning)
                    return;

                if (mListener != null)
                    mListener.onTimer (mTimerID);

                mTimerHandler.postDelayed (this, mDelayMillis);
            }
        };
    }

    // 功能: 启动定时器计数器
    // 参数: iTimerID= 定时器ID
    // 参数: iIntervalMSec= 触发间隔, 单位:毫秒
    public void startTimer (int iTimerID, int iIntervalMSec)
    {
        mTimerID = iTimerID;
        mRunning = true;
        mDelayMillis = iIntervalMSec;
        // Removing first means a repeated startTimer restarts one chain with the new id and
        // interval instead of running two. The first tick comes one interval after the call, not
        // at once.
        mTimerHandler.removeCallbacks(mRunnable);
        mTimerHandler.postDelayed(mRunnable, mDelayMillis);
    }

    // 功能: 停止定时器，并发一个定时器停止信号
    public void stopTimer ()
    {
        // Clearing mRunning also stops a run that was already taken off the queue. onTimerEnd
        // fires even if the timer never started, with id -1.
        mRunning = false;
        mTimerHandler.removeCallbacks(mRunnable);
        if (mListener != null)
            mListener.onTimerEnd(mTimerID);
    }
}
