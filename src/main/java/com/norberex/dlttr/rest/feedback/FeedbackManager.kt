/*
 * Builds one shared Retrofit adapter for the service desk endpoint. It uses SigningClient,
 * DlttrInterceptor and a Gson converter, and maps a feedback submission to a success flag.
 */
package com.norberex.dlttr.rest.feedback

import com.norberex.dlttr.rest.DlttrInterceptor
import com.norberex.dlttr.rest.NetworkConstants
import com.norberex.dlttr.rest.SigningClient
import com.google.gson.GsonBuilder
import java.lang.reflect.Modifier
import retrofit.RestAdapter
import retrofit.converter.GsonConverter
import rx.Observable

object FeedbackManager {

	/**
	 * Final, transient and static fields are skipped, and FeedbackResponse's var properties stay
	 * serializable.
	 */
	private val gson = GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create()
	private val restAdapter = RestAdapter.Builder()
		.setEndpoint(NetworkConstants.SERVICEDESK_ENDPOINT)
		.setClient(SigningClient())
		.setRequestInterceptor(DlttrInterceptor())
		.setConverter(GsonConverter(gson))
		.setLogLevel(RestAdapter.LogLevel.FULL)
		.build().create(FeedbackApi::class.java)

	/**
	 * The user's email goes under "url", the message under "data", and "email" holds a fixed
	 * address. Emits true only when status equals "ok".
	 */
	fun executeSendFeedbackRequest(email: String, message: String): Observable<Boolean> = restAdapter
		.feedback(mapOf(
			"email" to "support@mail.example",
			"data" to message,
			"url" to email,
			"service" to "sv:dlttr"))
		.map { it.status == "ok" }

}
