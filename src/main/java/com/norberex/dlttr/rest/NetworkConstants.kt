/*
 * Holds the endpoint URLs, query-parameter keys and the task type and status strings used across
 * the REST layer. ENDPOINT and SERVICEDESK_ENDPOINT are read from JVM system properties, with the
 * literal URLs as defaults, when the object is first used. LOGIN, OAUTH and ERROR are built from
 * ENDPOINT at that moment, so later property changes do not reach them.
 */
package com.norberex.dlttr.rest

public object NetworkConstants {

        val ENDPOINT = System.getProperty("dlttr.endpoint", "https://api.app.example")


    val LOGIN = ENDPOINT + "/login"
    val OAUTH = ENDPOINT + "/oauth"
    val ERROR = ENDPOINT + "/error"
    val SIGN_KEY = "sign"
    val SECRET = "YOUR_API_SECRET"


    val SERVICEDESK_ENDPOINT = System.getProperty("dlttr.servicedesk", "https://support.example/api")


    val API_ID_KEY = "api_id"
    val API_ID_VALUE = "4"
    val LANG_KEY = "lang"

    val TYPE_KEY = "type"
    val TOKEN_KEY = "token"
    val PRO_KEY = "pro"
    val PROMO_KEY = "promo_text"
    val TWEET_KEY = "tweet"
    val REPLY_KEY = "reply"
    val RETWEET_KEY = "retweet"
    val CHEKINS_KEY = "checkins"
    val STARTED_KEY = "started"
    val FINISHED_KEY = "finished"

    val TASK_TYPE_HOUR = "hour"
    val TASK_TYPE_DAY= "day"
    val TASK_TYPE_WEEK = "week"
    val TASK_TYPE_MONTH = "month"
    val TASK_TYPE_YEAR =  "year"
    val TASK_TYPE_ALL =  "all"
    val TASK_TYPE_CUSTOM =  "custom"

    /**
     * Of these seven type values, only custom also needs started and finished dates.
     */
    val TYPES = arrayOf(TASK_TYPE_HOUR, TASK_TYPE_DAY, TASK_TYPE_WEEK, TASK_TYPE_MONTH, TASK_TYPE_YEAR, TASK_TYPE_ALL, TASK_TYPE_CUSTOM)


    val TASK_STATUS_WAIT = "wait"
    val TASK_STATUS_PROGRESS = "progress"
    val TASK_STATUS_READY = "ready"
    val TASK_STATUS_ERROR = "error"
    val TASK_STATUS_CANCELED = "cancel"

}
