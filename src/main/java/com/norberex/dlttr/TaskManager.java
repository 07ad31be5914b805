package com.norberex.dlttr;

import android.util.Log;

import java.util.HashMap;

public class TaskManager {
	private static HashMap<String, Task> mTasks;
	private static TaskManager mManager;

	private TaskManager() {
		mTasks = new HashMap<String, Task>();
	}

	public static TaskManager manager() {
		if (mManager == null) {
			mManager = new TaskManager();
		}
		return mManager;
	}
	
	public void setTask(String userId, Task task) {
		if(this.getTask(userId)!= null) {
			this.updateTask(userId, task);
		}else{
			mTasks.put(userId, task);
		}
	}
	
	public Task getTask(String task_id) {
	    if(task_id == null){
	        Log.d("TaskManager","fail");
        }
	    if(mTasks.get(task_id) == null){
	        Log.d("TaskManager","fail!!!!!!!!");
        }
		return mTasks.get(task_id);
	}
	
	public void removeTask(String task_id) {
		mTasks.remove(task_id);	
	}
	public void updateTask(String task_id, Task task) {
		removeTask(task_id);
		mTasks.put(task_id, task);
	}
}
