/*
 * Retrofit endpoints for organization-derived identities. They cover creating an identity with the
 * caller's id in a header, fetching its additional data by id, verifying it, and reading license
 * abilities and info. getCertificateAbilities uses the same path and query as the method of that
 * name in LicenseClient.
 */
package id.mob.apiclient.network

import id.mob.apiclient.models.MIDLicenseInfo
import id.mob.apiclient.models.requests.MIDCreateDerivedIdentityRequest
import id.mob.apiclient.models.requests.MIDVerifyIdentityRequest
import id.mob.apiclient.models.responses.MIDAbilitiesResponse
import id.mob.apiclient.models.responses.identities.MIDDerivedIdentityAdditionalInfoResponse
import id.mob.apiclient.models.responses.identities.MIDDerivedIdentityResponse
import id.mob.apiclient.models.responses.identities.MIDIdentityVerificationResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface OrganizationClient {
    @POST("bank/signature/create")
    fun createOrganizationIdentity(
            @Header("mobid-user-id") logsUserId: String,
            @Body createIdentityRequest: MIDCreateDerivedIdentityRequest
    ): Call<MIDDerivedIdentityResponse>

    /**
     * Retrofit substitutes id into the path and URL-encodes it, so a slash in id does not add a
     * path segment.
     */
    @GET("get/identity/data/{id}")
    fun getIdentityAdditionalInfo(@Path("id") id: String): Call<MIDDerivedIdentityAdditionalInfoResponse>

    @POST("bank/signature/verify")
    fun verifyDerivedIdentity(@Body verifyRequest: MIDVerifyIdentityRequest): Call<MIDIdentityVerificationResponse>

    @GET("licenses/abilities")
    fun getCertificateAbilities(@Query("userId") userId: String): Call<MIDAbilitiesResponse>

    /**
     * Takes no parameters, so neither a user id header nor a user id query is sent.
     */
    @GET("licenses/info")
    fun getLicenseInfo(): Call<MIDLicenseInfo>
}
