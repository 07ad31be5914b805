/*
 * Signs each outgoing request and sends it through a new OkClient. The signature is an MD5 over
 * the X-Session-Auth header value, the sorted and decoded query parameters, the URL path and
 * NetworkConstants.SECRET. It is appended to the URL as one more query parameter. A request other
 * than GET that has no body is sent with an empty one.
 */
package com.norberex.dlttr.rest

import android.net.Uri
import android.util.Log
import com.norberex.dlttr.extensions.md5
import java.io.OutputStream
import java.net.URLDecoder
import java.util.TreeMap
import retrofit.client.Client
import retrofit.client.Header
import retrofit.client.OkClient
import retrofit.client.Request
import retrofit.client.Response
import retrofit.mime.TypedOutput

class SigningClient : Client {

	private val decode: (String?) -> String = { URLDecoder.decode(it ?: "", "UTF-8") }

	private fun emptyBody() = object : TypedOutput {
		override fun length() = 0L
		override fun mimeType() = ""
		override fun fileName() = null
		override fun writeTo(out: OutputStream?) {
			out?.write(ByteArray(0))
		}
	}

	override fun execute(request: Request?): Response? {
		val unsignedUrl = request?.url
		val method = request?.method
		val signedUrl = signUrl(unsignedUrl, request?.headers)
		val headers = request?.headers
		// Requests other than GET without a body get an empty one
		val body = request?.body ?: if (request != null && request.method?.let { !it.equals("GET", true) } == true) emptyBody() else null
		val signedRequest = Request(method, signedUrl, headers, body)

		val okClient = OkClient()
		Log.e("Signing client", signedRequest.url)
		return okClient.execute(signedRequest)
	}

	/**
	 * The signature is joined with "&", so the incoming URL is expected to already have a query
	 * string.
	 */
	private fun signUrl(unsignedUrl: String?, headers: List<Header>?): String = "$unsignedUrl&${NetworkConstants.SIGN_KEY}=${createSignature(unsignedUrl, headers)}"

	private fun createSignature(unsignedUrl: String?, headers: List<Header>?): String {

		val uri = Uri.parse(unsignedUrl)
		// TreeMap.toString gives "{a=1, b=2}", and stripping the braces and the ", " separators
		// leaves "a=1b=2".
		val params = getParamsMap(uri)
			.toString()
			.replaceFirst("{", "")
			.replace(", ", "")
			.replaceFirst("}", "")

		// The header name is matched without regard to case, and a missing header adds an empty
		// string.
		val sessionAuth = headers?.find { it.name.equals("X-Session-Auth", true) }?.value ?: ""

		return (sessionAuth + params + uri.path + NetworkConstants.SECRET).md5()
	}

	/**
	 * The regex captures name and value pairs split on "&" and "?", and both parts are
	 * URL-decoded. The TreeMap sorts them by key, so a repeated key keeps its last value.
	 */
	private fun getParamsMap(uri: Uri): Map<String, String> = Regex("([^&?]*?)=([^&?]*)").findAll(uri.query)
		.map { decode(it.groups[1]?.value) to decode(it.groups[2]?.value) }
		.associateTo(TreeMap(), { it })
}
