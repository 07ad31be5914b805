package com.norberex.dlttr.rest

/**
 * Task types in the order of the type pager and of the tasks_type_title array; [value] is the
 * type string the server takes. Types after the first two need pro.
 */
enum class TaskType(val value: String) {
    HOUR(NetworkConstants.TASK_TYPE_HOUR),
    DAY(NetworkConstants.TASK_TYPE_DAY),
    WEEK(NetworkConstants.TASK_TYPE_WEEK),
    MONTH(NetworkConstants.TASK_TYPE_MONTH),
    YEAR(NetworkConstants.TASK_TYPE_YEAR),
    ALL(NetworkConstants.TASK_TYPE_ALL),
    CUSTOM(NetworkConstants.TASK_TYPE_CUSTOM)
}
