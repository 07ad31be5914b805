/*
 * Gson reads the feedback reply into this class, with "ticket_id" mapped to ticketId.
 */
package com.norberex.dlttr.rest.feedback

import com.google.gson.annotations.SerializedName

data class FeedbackResponse(var status: String, @SerializedName("ticket_id") var ticketId: String)
