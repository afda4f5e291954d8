/*
 * Runs a one-second countdown on an Android Handler and writes the remaining time into a TextView.
 * Times are in milliseconds and drop by 1000 on each tick. begin starts or resumes the count,
 * pause drops the pending tick but keeps the remaining time, and stop restores the starting value.
 * When the count reaches zero, the activity's finishTakeVideo is called.
 */
package com.cysaza.qditorvix.asynctask;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.cysaza.qditorvix.activity.TakeVideoActivity;
import com.cysaza.qditorvix.util.TransformTimeUtil;

public class Count {
	int timedelay = 1000;
    int current_time = 0;
	TakeVideoActivity takeActivity;
	Message message = new Message();
	int times;
	int original_time;
	TextView textview;
	boolean isStart=false;
	boolean isPause = false;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so ticks
	 * and TextView updates run on that thread.
	 */
	public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                        times -= 1000;
                        current_time = times;
                        textview.setText(""+TransformTimeUtil.transformSecond2Minute(times, true));
                        // Fires on every tick from 5 s down: starting at 8000, the ticks show 7000
                        // and 6000, then 5000 triggers the dialog, and so do 4000 through 0.
                        if(current_time/1000<=5) takeActivity.showDelayDialog();
                        if (times > 0) {
                                message = handler.obtainMessage(1);
                                handler.sendMessageDelayed(message, timedelay);
                        } else{
                        	textview.setText("00:00");
                        	takeActivity.finishTakeVideo();
                        	
                        }
                        break;
                case 2:
                        textview.setText(TransformTimeUtil.transformSecond2Minute(original_time, true)+"");
                        break;
                }
                super.handleMessage(msg);
        }
	};
	
	public Count(TakeVideoActivity activRef, TextView textview,int times) {
		this.takeActivity = activRef;
		this.textview = textview;
		this.times = times;
		original_time = times;
	}

	public void setTimes(int times) {
		this.times = times;
	}
	public void begin(){
		isStart = true;
		isPause = false;
		// Message 2 shows the start value only on a fresh start; a resumed count already shows its
		// own remaining time.
		if(original_time == times)
		handler.sendEmptyMessage(2);
		message = handler.obtainMessage(1);
		handler.sendMessageDelayed(message, timedelay);
	}
	public void pause(){
		if(isStart && !isPause){
			handler.removeMessages(1);
			isPause = true;
			isStart = false;
		}
	}
	public void stop(){
		isPause =false;
		isStart = false;
		times = original_time;
		handler.removeMessages(1);
	}
	public int getCurrentTime(){
		return current_time;
	}
	public void setCurrentTime(int currentTime){
		times = currentTime;
	}
	public boolean IsStart(){
		return isStart;
	}
	public boolean IsPause(){
		return isPause;
	}
	public void removeAllMsgs(){
		handler.removeMessages(1);
	}
}
