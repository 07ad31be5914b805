/*
 * Declares the Retrofit calls for the task, logout and pro-status endpoints, each sending the
 * session in the X-Session-Auth header. Methods returning Observable run their request when
 * subscribed. The others run synchronously and block the calling thread until the response
 * arrives.
 */
package com.norberex.dlttr.rest

import com.norberex.dlttr.entities.LogoutResponse
import com.norberex.dlttr.entities.ProResponse
import com.norberex.dlttr.entities.TaskResponse
import retrofit.http.GET
import retrofit.http.Header
import retrofit.http.POST
import retrofit.http.Path
import retrofit.http.QueryMap
import rx.Observable

interface DlttrApi {

    /**
     * Task options travel as query parameters on the POST, and RestManager.addAndExecuteNewTask
     * builds that map.
     */
    @POST("/task/new")
    fun createTask(@Header("X-Session-Auth") session: String,
                   @QueryMap urlParams: Map<String, String>):
            Observable<TaskResponse>

    @GET("/task/active")
    fun getActiveTask(@Header("X-Session-Auth") session: String): TaskResponse?

    @GET("/task/{taskId}")
    fun getTask(@Path("taskId") taskId: String?, @Header("X-Session-Auth") session: String?): TaskResponse?

    @POST("/task/{taskId}/cancel")
    fun cancelTask(@Header("X-Session-Auth") session: String, @Path("taskId") taskId: String):
            Observable<TaskResponse>

    @GET("/logout")
    fun logout(@Header("X-Session-Auth") session: String): Observable<LogoutResponse>

    @GET("/ispro")
    fun isUserPro(@Header("X-Session-Auth") session: String): ProResponse

    @GET("/bepro")
    fun makeUserPro(@Header("X-Session-Auth") session: String): ProResponse


}
