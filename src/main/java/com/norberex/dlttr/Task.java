/*
 * Mutable record of one background job for an account. It holds a server task id, a status string
 * taken from the constants below, a deleted-items count, a message, an optional Timer, a type and
 * an is-all flag. statusIs and messageIs compare the stored strings, and updateTask merges status
 * and count from another Task into this one.
 */
package com.norberex.dlttr;

import android.util.Log;

import java.util.Timer;

public class Task {
	public static final String NEW = "new";
	public static final String PROGRESS = "progress";
	public static final String ERROR = "error";
	public static final String READY = "ready";
	public static final String WAIT = "wait";
	public static final String CANCEL = "cancel";
	public static final String CANCELLING = "cancelling";
	/**
	 * Unlike the short status codes above, this is message text; messageIs can compare mMsg
	 * against it.
	 */
	public static final String AUTH_ERROR = "User authorization failed";
	
	private String mTaskId;
	private Account mUserAccount;
	private String mStatus;
	private int mDeletedTweetsCount;
	private String mMsg;
	/**
	 * Starts false and changes only through setDoInBackground.
	 */
	private boolean mDoInBackground = false;
    private Timer mTimer;
    private String mType;
    private int mIsAll;
    
    public Task(){
    	
    }
    // Constructor
	public Task(String task_id, Account account) {
		setTaskId(task_id);
		setUserAccount(account);
	}
	// Methods
	public void updateTask(Task task) {
		// A null id in the incoming task keeps the current id. Status and count are always
		// overwritten, even with null or 0, while msg, timer, type and is-all stay unchanged.
		if(task.getTaskId() != null){
			setTaskId(task.getTaskId());	
		}
		setStatus(task.getStatus());
		setDeletedTweetsCount(task.getDeletedTweetsCount());
	}
	
	public boolean statusIs(String status) {
		// The argument must be non-null because equals is called on it. A null stored status gives
		// false, so statusIs(READY) before any setStatus returns false.
		if(status.equals(getStatus())) return true;
		return false;
	}
	
	public boolean messageIs(String msg) {
		// Same rule as statusIs: the argument must be non-null, and a null mMsg yields false.
		if(msg.equals(getMsg())) return true;
		return false;
	}
	
	// Getters and setters
	public String getTaskId() {
		return mTaskId;
	}
	public void setTaskId(String task_id) {
		this.mTaskId = task_id;
	}
	public Account getUserAccount() {
		return mUserAccount;
	}
	public void setUserAccount(Account userAccount) {
		this.mUserAccount = userAccount;
	}
	public String getStatus() {
		return mStatus;
	}
	public void setStatus(String status) {
		this.mStatus = status;
	}
	public int getDeletedTweetsCount() {
		return mDeletedTweetsCount;
	}
	public void setDeletedTweetsCount(int deleted_tweets_count) {
		this.mDeletedTweetsCount = deleted_tweets_count;
	}
	public String getMsg() {
		return mMsg;
	}
	public void setMsg(String msg) {
		this.mMsg =msg;
	}
	public boolean getDoInBackground() {
		Log.d("getDoInBackground","wtf: "+mDoInBackground);
		return mDoInBackground;
	}
	public void setDoInBackground(boolean do_in_background) {
		Log.d("setDoInBackground","wtf: "+do_in_background);
		this.mDoInBackground = do_in_background;
	}	
	public Timer getTimer() {
		return mTimer;
	}
	public void setTimer(Timer timer) {
		this.mTimer = timer;
	}
	public void cancelTimer() {
		// With no timer set, this does nothing.
		if(getTimer() != null) getTimer().cancel();
	}
	public String getType() {
		return mType;
	}
	public void setType(String type) {
		this.mType = type;
	}
	public int getIsAll() {
		return mIsAll;
	}
	public void setIsAll(int is_all) {
		this.mIsAll = is_all;
	}	
}
