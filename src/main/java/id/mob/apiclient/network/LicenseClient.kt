/*
 * Retrofit endpoints that read license status and abilities for a user id. In checkLicense, the
 * userId query is appended after the fixed operationId parameter already in the path.
 */
package id.mob.apiclient.network

import id.mob.apiclient.models.responses.MIDAbilitiesResponse
import id.mob.apiclient.models.responses.MIDLicenseResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface LicenseClient {
    @GET("licenses/check?operationId=test")
    fun checkLicense(
            @Query("userId") userId: String
    ): Call<MIDLicenseResponse>

    @GET("licenses/abilities")
    fun getCertificateAbilities(
        @Query("userId") userId: String
    ): Call<MIDAbilitiesResponse>
}
