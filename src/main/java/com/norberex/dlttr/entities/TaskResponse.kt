package com.norberex.dlttr.entities

/**
 * Response from server with task
 */
data class TaskResponse(var task:Task?)
