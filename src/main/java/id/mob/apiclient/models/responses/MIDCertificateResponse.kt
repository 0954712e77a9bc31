/*
 * Response carrying a client certificate string; error stays null unless the response supplies
 * one.
 */
package id.mob.apiclient.models.responses

import com.google.gson.annotations.SerializedName

class MIDCertificateResponse(
        @SerializedName("clientCertificate")
        val clientCertificate: String,
        @SerializedName("error")
        val error: String? = null) : MIDResponse
