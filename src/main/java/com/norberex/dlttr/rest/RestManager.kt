/*
 * Wraps one Retrofit proxy of DlttrApi in calls for creating, reading and cancelling tasks,
 * logging out and upgrading to pro. Every request passes through SigningClient and
 * DlttrInterceptor, and Gson parses the bodies. Task creation merges the caller's arguments with
 * the GCM token, the billing state and the user's preferences.
 */
package com.norberex.dlttr.rest

import com.norberex.dlttr.billing.BillingManager
import com.norberex.dlttr.entities.LogoutResponse
import com.norberex.dlttr.entities.ProResponse
import com.norberex.dlttr.entities.TaskResponse
import com.norberex.dlttr.gcm.GcmManager
import com.norberex.dlttr.utils.PreferenceManager
import com.google.gson.GsonBuilder
import retrofit.RestAdapter
import retrofit.converter.GsonConverter
import rx.Observable
import java.lang.reflect.Modifier
import java.util.HashMap

public object RestManager {

    /**
     * Gson neither reads nor writes fields marked final, transient or static, and it parses dates
     * with the given pattern.
     */
    private val gson = GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .create();
    /**
     * This holds the DlttrApi proxy rather than the RestAdapter, and every wrapper below calls
     * through it.
     */
    private val restAdapter = RestAdapter.Builder()
            .setEndpoint(NetworkConstants.ENDPOINT)
            .setClient(SigningClient())
            .setRequestInterceptor(DlttrInterceptor())
            .setConverter(GsonConverter(gson))
            .setLogLevel(RestAdapter.LogLevel.FULL)
            .build()
            .create(DlttrApi::class.java)


    fun addAndExecuteNewTask(sessionId: String,
                             type: String = NetworkConstants.TASK_TYPE_HOUR,
                             started: String? = null, finished: String? = null): Observable<TaskResponse> {

        val params = HashMap<String, String>()


        params.put(NetworkConstants.TYPE_KEY, type)

        // The type is compared ignoring case, so CUSTOM also needs both dates. A missing date
        // comes back as an Observable error, delivered to onError, rather than as a thrown
        // exception.
        if (type.equals(NetworkConstants.TASK_TYPE_CUSTOM, true)) {
            if (started == null || finished == null) {
                return Observable.error(IllegalArgumentException("'Custom' tasks should have fields 'started' and 'finished' formatted with 'yyyy-MM-dd'"))
            }
            params.put(NetworkConstants.STARTED_KEY, started)
            params.put(NetworkConstants.FINISHED_KEY, finished)
        }

        params.put(NetworkConstants.TOKEN_KEY, GcmManager.getRegistrationToken())

        // The pro flag is always sent, as "1" or "0".
        params.put(NetworkConstants.PRO_KEY, if (BillingManager.proIsPurchased()) "1" else "0")

        // When all tweets are enabled, none of the tweet, reply or retweet keys is sent. Otherwise
        // each enabled kind adds its key with "1", e.g. only replies gives reply=1. Disabled kinds
        // are left out rather than sent as "0".
        if (!PreferenceManager.enabledAllTweets()) {
            if (PreferenceManager.tweetsEnabled()) {
                params.put(NetworkConstants.TWEET_KEY, "1")
            }
            if (PreferenceManager.repliesEnabled()) {
                params.put(NetworkConstants.REPLY_KEY, "1")
            }
            if (PreferenceManager.retweetsEnabled()) {
                params.put(NetworkConstants.RETWEET_KEY, "1")
            }
        }

        if (PreferenceManager.promoTextEnabled()) {
            params.put(NetworkConstants.PROMO_KEY, "1")
        }

        return restAdapter.createTask(sessionId, params)
    }

    /**
     * This call blocks until the server answers and may return null.
     */
    fun getActiveTask(sessionId: String): TaskResponse? {
        return restAdapter.getActiveTask(sessionId)
    }

    fun executeTaskInfoRequest(taskId: String?, sessionId: String?): TaskResponse? {
        return restAdapter.getTask(taskId, sessionId)
    }

    fun executeCancelTaskRequest(taskId: String, sessionId: String): Observable<TaskResponse> {
        return restAdapter.cancelTask(sessionId, taskId)
    }

    fun executeLogoutRequest(sessionId: String): Observable<LogoutResponse> {
        return restAdapter.logout(sessionId)
    }

    /**
     * This call is synchronous, unlike the Observable-returning task and logout calls.
     */
    fun executeMakeRemoteUserProRequest(sessionId: String): ProResponse {
        return restAdapter.makeUserPro(sessionId)
    }
}
