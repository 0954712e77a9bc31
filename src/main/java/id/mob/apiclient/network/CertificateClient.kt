/*
 * Internal Retrofit endpoint that posts a MIDCertificateRequest to auth/login and returns the
 * certificate response as an unexecuted Call.
 */
package id.mob.apiclient.network

import id.mob.apiclient.models.requests.MIDCertificateRequest
import id.mob.apiclient.models.responses.MIDCertificateResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface CertificateClient {
    @POST("auth/login")
    fun getCertificate(
            @Body request: MIDCertificateRequest
    ): Call<MIDCertificateResponse>
}
