/*
 * Process-wide registry mapping a user id to that user's current Task. manager() creates the
 * single instance on first call, and the map is static, so every caller shares the same entries.
 */
package com.norberex.dlttr;

import android.util.Log;

import java.util.HashMap;

public class TaskManager {
	private static HashMap<String, Task> mTasks;
	private static TaskManager mManager;

	private TaskManager() {
		mTasks = new HashMap<String, Task>();
	}

	/**
	 * Lazily creates the instance; there is no synchronization, so the first call's thread decides
	 * creation.
	 */
	public static TaskManager manager() {
		if (mManager == null) {
			mManager = new TaskManager();
		}
		return mManager;
	}
	
	/**
	 * Both branches leave the given Task object stored under userId. An existing entry is
	 * replaced, not merged field by field.
	 */
	public void setTask(String userId, Task task) {
		if(this.getTask(userId)!= null) {
			this.updateTask(userId, task);
		}else{
			mTasks.put(userId, task);
		}
	}
	
	/**
	 * The two checks only log; a missing entry returns null. HashMap also accepts a null key.
	 */
	public Task getTask(String userId) {
	    if(userId == null){
	        Log.d("TaskManager","fail");
        }
	    if(mTasks.get(userId) == null){
	        Log.d("TaskManager","fail!!!!!!!!");
        }
		return mTasks.get(userId);
	}
	
	public void removeTask(String userId) {
		mTasks.remove(userId);	
	}
	/**
	 * Remove followed by put has the same effect as a single put on this map.
	 */
	public void updateTask(String userId, Task task) {
		removeTask(userId);
		mTasks.put(userId, task);
	}
}
