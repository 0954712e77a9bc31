/*
 * Declares the Retrofit endpoints for face comparison, data group verification, coloring checks,
 * history logging and paging, combined document checks, root identity signing and verification,
 * and liveness. Retrofit builds the implementation at runtime. Each method returns an unexecuted
 * Call, which the caller runs with execute or enqueue. Some methods send the caller's id in the
 * mobid-user-id header and others send none, so a new method must declare that header itself if it
 * needs it.
 */
package id.mob.apiclient.network

import id.mob.apiclient.models.documentdata.MIDDocument
import id.mob.apiclient.models.requests.MIDCreateLogRequest
import id.mob.apiclient.models.requests.MIDDaonLivenessRequest
import id.mob.apiclient.models.requests.MIDVerifyIdentityRequest
import id.mob.apiclient.models.responses.MIDColoringResponse
import id.mob.apiclient.models.responses.MIDComparePhotoFilesResponse
import id.mob.apiclient.models.responses.MIDDaonLivenessResponse
import id.mob.apiclient.models.responses.MIDLogListResponse
import id.mob.apiclient.models.responses.identities.MIDIdentityResponse
import id.mob.apiclient.models.responses.identities.MIDIdentityVerificationResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface BaseClient {
    /**
     * Reference and current images are required, and up to four more current images are optional.
     * Retrofit omits a null part from the multipart body, so callers that rely on the null
     * defaults send only two images.
     */
    @Multipart
    @POST("face/compare?pass=jprst")
    fun comparePhotoFiles(
            @Header("mobid-user-id") logsUserId: String,
            @Part reference: MultipartBody.Part,
            @Part current: MultipartBody.Part,
            @Part current2: MultipartBody.Part? = null,
            @Part current3: MultipartBody.Part? = null,
            @Part current4: MultipartBody.Part? = null,
            @Part current5: MultipartBody.Part? = null): Call<MIDComparePhotoFilesResponse>

    /**
     * userId and documentId go as named text parts. Data groups 1 and 2 are required, and 3 to 16
     * may be null, in which case they are left out of the body. No argument has a default, so
     * every caller passes all eighteen parts, using null for any missing group.
     */
    @Multipart
    @POST("data/groups/verify")
    fun verifyDocument(
            @Header("mobid-user-id") logsUserId: String,
            @Part("userId") userId: RequestBody,
            @Part("documentId") documentId: RequestBody,
            @Part dataGroup1: MultipartBody.Part,
            @Part dataGroup2: MultipartBody.Part,
            @Part dataGroup3: MultipartBody.Part?,
            @Part dataGroup4: MultipartBody.Part?,
            @Part dataGroup5: MultipartBody.Part?,
            @Part dataGroup6: MultipartBody.Part?,
            @Part dataGroup7: MultipartBody.Part?,
            @Part dataGroup8: MultipartBody.Part?,
            @Part dataGroup9: MultipartBody.Part?,
            @Part dataGroup10: MultipartBody.Part?,
            @Part dataGroup11: MultipartBody.Part?,
            @Part dataGroup12: MultipartBody.Part?,
            @Part dataGroup13: MultipartBody.Part?,
            @Part dataGroup14: MultipartBody.Part?,
            @Part dataGroup15: MultipartBody.Part?,
            @Part dataGroup16: MultipartBody.Part?
    ): Call<Unit>

    /**
     * Sends one frame and no user header.
     */
    @Multipart
    @POST("faces/coloring?pass=jprst")
    fun checkColoring(
        @Part frame0: MultipartBody.Part
    ): Call<MIDColoringResponse>

    @POST("history/add")
    fun addLogEvent(@Body request: MIDCreateLogRequest): Call<Unit>

    /**
     * Paging happens on the server. For example, userId=u, page=0, size=20 requests
     * history/list?userId=u&page=0&size=20.
     */
    @GET("history/list")
    fun getLogRecords(@Query("userId") userId: String,
                      @Query("page") page: Int,
                      @Query("size") size: Int): Call<MIDLogListResponse>

    @Multipart
    @POST("native/combined")
    fun documentCombinedCheck(
        @Part("document-type") docType: RequestBody,
        @Part passportPhoto: MultipartBody.Part
    ): Call<Unit>

    /**
     * The MIDDocument is encoded as the request body by the converter configured on the Retrofit
     * instance.
     */
    @POST("data/signature/create")
    fun createRootIdentity(
        @Header("mobid-user-id") logsUserId: String,
        @Body request: MIDDocument): Call<MIDIdentityResponse>

    @POST("data/signature/verify")
    fun verifyRootIdentity(
        @Body verifyRequest: MIDVerifyIdentityRequest
    ): Call<MIDIdentityVerificationResponse>

    @POST("face-check/create/user")
    fun verifyDaonLiveness(
        @Body daonLivenessRequest: MIDDaonLivenessRequest
    ): Call<MIDDaonLivenessResponse>
}
