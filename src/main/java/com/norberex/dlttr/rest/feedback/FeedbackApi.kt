/*
 * Declares the Retrofit POST that sends the feedback map and emits a FeedbackResponse.
 */
package com.norberex.dlttr.rest.feedback

import retrofit.http.Body
import retrofit.http.POST
import rx.Observable

interface FeedbackApi {

	@POST("/ticket/servicevoice")
	fun feedback(@Body body: Map<String, String>): Observable<FeedbackResponse>

}
