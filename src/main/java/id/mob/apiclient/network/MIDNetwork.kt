/*
 * Wraps every remote call the SDK makes as a method that builds a fresh Retrofit client, sends one
 * request and reports the outcome through a Result callback. Gateway calls go through
 * initHttpSecureClient or initOrganizationClient, which present a client certificate loaded from
 * secure storage under a key alias. The one certificate request without a target organization goes
 * through initAuthClient instead, which uses the auth host and an empty key store. All three
 * funnel into initHttpClient, which builds the key managers, the MIDTrustManager and the SSL
 * context, and then into initRetrofit. If any step of client setup throws, the caller gets a
 * MIDGeneralException whose message names the client interface, so each method invokes its
 * callback on both paths.
 */
package id.mob.apiclient.network

import android.annotation.SuppressLint
import android.util.Log

import id.mob.apiclient.crypto.CryptUtils
import id.mob.apiclient.interceptors.SslCertificateLogger
import id.mob.apiclient.json.createGson
import id.mob.apiclient.licensing.MIDKeyManager
import id.mob.apiclient.licensing.MIDLicensing
import id.mob.apiclient.licensing.MIDTrustManager
import id.mob.apiclient.models.MIDCustomField
import id.mob.apiclient.models.MIDLicenseInfo
import id.mob.apiclient.models.MIDLogRecord
import id.mob.apiclient.models.SecureStorage
import id.mob.apiclient.models.documentdata.MIDDocument
import id.mob.apiclient.models.documentdata.MIDPassportVerification
import id.mob.apiclient.models.documentdata.MIDRequestedCustomAttribute
import id.mob.apiclient.models.documentdata.MIDRequestedPassportAttribute
import id.mob.apiclient.models.documentdata.MIDSignatureVerification
import id.mob.apiclient.models.exceptions.MIDDerivedIdentityException
import id.mob.apiclient.models.exceptions.MIDGeneralException
import id.mob.apiclient.models.requests.MIDCertificateRequest
import id.mob.apiclient.models.requests.MIDCreateDerivedIdentityRequest
import id.mob.apiclient.models.requests.MIDCreateLogRequest
import id.mob.apiclient.models.requests.MIDDaonLivenessRequest
import id.mob.apiclient.models.requests.MIDVerifyIdentityRequest
import id.mob.apiclient.models.responses.MIDAbilitiesResponse
import id.mob.apiclient.models.responses.MIDColoringResponse
import id.mob.apiclient.models.responses.MIDComparePhotoFilesResponse
import id.mob.apiclient.models.responses.MIDDaonLivenessResponse
import id.mob.apiclient.models.responses.MIDLicenseResponse
import id.mob.apiclient.models.responses.identities.MIDDerivedIdentityAdditionalInfoResponse
import id.mob.apiclient.models.responses.identities.MIDDerivedIdentityResponse
import id.mob.apiclient.models.responses.identities.MIDIdentityResponse

import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.X509KeyManager

import kotlinx.coroutines.runBlocking

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import org.jmrtd.lds.icao.MRZInfo

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds no connection state between calls: each public method builds its own OkHttpClient and
 * Retrofit proxy, so changing the key store or alias takes effect on the next call. secureStorage
 * is a factory that is invoked on each use rather than stored, and initHttpClient reads the key
 * store through it every time.
 */
@SuppressLint("CustomX509TrustManager")
internal class MIDNetwork(internal val secureStorage: () -> SecureStorage) {

    /**
     * Read from the first secureStorage() result on first use and cached for the life of this
     * instance, so a later change to the stored userId is not seen by requests from the same
     * MIDNetwork.
     */
    private val userId by lazy { secureStorage().userId }

    /**
     * Built once and shared by every Retrofit instance created in initRetrofit, so all requests
     * and responses use the same Gson setup from createGson.
     */
    private val gsonConverterFactory = GsonConverterFactory.create(createGson())

    /**
     * The gateway host name is also handed to MIDTrustManager in initHttpClient, including for
     * auth-host clients.
     */
    private val apiGatewayHostName = "$API_GATEWAY_PREFIX.$API_BASE_URL"
    private val authHostName = "$API_AUTH_PREFIX.$API_BASE_URL"

    /**
     * Both base URLs end with "/", which Retrofit requires for its relative endpoint paths. The
     * gateway URL uses port API_GATEWAY_PORT and the auth URL uses API_AUTH_PORT, both under api/
     * and API_VERSION.
     */
    private val apiBaseUrl = "https://$apiGatewayHostName:$API_GATEWAY_PORT/api/$API_VERSION/"
    private val authApiBaseUrl = "https://$authHostName:$API_AUTH_PORT/api/$API_VERSION/"

    /**
     * Shows the pattern most methods here follow: enqueue returns Unit, which is non-null, so the
     * elvis branch runs only when client creation returned null, and the callback then gets a
     * failure naming BaseClient. Otherwise MIDResponseCallback delivers the server result
     * asynchronously.
     */
    internal fun createRootIdentity(passport: MIDDocument, callback: (Result<MIDIdentityResponse>) -> Unit) =
        initHttpSecureClient(BaseClient::class.java)?.createRootIdentity(userId, passport)?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))

    /**
     * Both the photo and the MRZ must be present, or the callback fails at once without a request.
     * The document type sent is "ID" when documentCode starts with "I" and "P" for anything else,
     * so "ID" gives "ID" and "P<" gives "P". The !! means a null documentCode throws to the caller
     * instead of reaching the callback.
     */
    internal fun passportCombinedCheck(passportPhoto: ByteArray?, mrzInfo: MRZInfo?, callback: (Result<Boolean>) -> Unit) =
        if (mrzInfo != null && passportPhoto != null)
            /**
             * A null mapper is passed to MIDBooleanResponseCallback, unlike verifyRootIdentity,
             * which extracts the verified field.
             */
            initHttpSecureClient(BaseClient::class.java)?.documentCombinedCheck(
                docType = (if (mrzInfo.documentCode!!.take(1) == "I") "ID" else "P").toRequestBody(),
                passportPhoto = MultipartBody.Part.createFormData(
                    "passport-photo", "passport-photo.jpg", passportPhoto.toRequestBody()
                )
            )?.enqueue(MIDBooleanResponseCallback(null, callback))
                    ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))
        else
            callback(Result.failure(MIDGeneralException("Passport information is not available! combine check filed!")))

    internal fun comparePhotos(
        reference: ByteArray, current: ByteArray, current2: ByteArray? = null, current3: ByteArray? = null,
        current4: ByteArray? = null, current5: ByteArray? = null, callback: (Result<MIDComparePhotoFilesResponse>) -> Unit
    ) {
        initHttpSecureClient(BaseClient::class.java)?.comparePhotoFiles(
            logsUserId = userId,
            reference = MultipartBody.Part.createFormData("reference", "reference.jpg", reference.toRequestBody("image/*".toMediaType())),
            current = MultipartBody.Part.createFormData("current", "current.jpg", current.toRequestBody("image/*".toMediaType())),
            current2 = current2?.let { MultipartBody.Part.createFormData("current2", "current2.jpg", it.toRequestBody("image/*".toMediaType())) },
            current3 = current3?.let { MultipartBody.Part.createFormData("current3", "current3.jpg", it.toRequestBody("image/*".toMediaType())) },
            current4 = current4?.let { MultipartBody.Part.createFormData("current4", "current4.jpg", it.toRequestBody("image/*".toMediaType())) },
            current5 = current5?.let { MultipartBody.Part.createFormData("current5", "current5.jpg", it.toRequestBody("image/*".toMediaType())) }
        )?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))
    }

    /**
     * The request is signed with the client certificate stored under organizationKeyAlias rather
     * than the default alias, so an alias with no stored key store fails here with an
     * OrganizationClient init error.
     */
    internal fun createDerivedIdentity(coreIdentity: String, sodFile: ByteArray, encoded: String,
                                       organizationKeyAlias: String, verificationData: MIDPassportVerification,
                                       requestedPassportAttributes: List<MIDRequestedPassportAttribute>,
                                       requestedCustomAttributes: List<MIDRequestedCustomAttribute>,
                                       callback: (Result<MIDDerivedIdentityResponse>) -> Unit) {
        initOrganizationClient(organizationKeyAlias)
            ?.createOrganizationIdentity(userId, MIDCreateDerivedIdentityRequest(coreIdentity, sodFile, encoded, verificationData, requestedPassportAttributes, requestedCustomAttributes))
            ?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${OrganizationClient::class.java.simpleName}")))
    }

    /**
     * Uses the organization's client certificate, and the request itself carries no userId.
     */
    internal fun getLicenseInfo(organizationKeyAlias: String, callback: (Result<MIDLicenseInfo>) -> Unit) {
        initOrganizationClient(organizationKeyAlias)?.getLicenseInfo()?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${OrganizationClient::class.java.simpleName}")))
    }

    /**
     * Looks up extra details for rootIdentity through the organization client chosen by
     * organizationKeyAlias.
     */
    internal fun getIdentityAdditionalInfo(rootIdentity: String, organizationKeyAlias: String,
                                           callback: (Result<MIDDerivedIdentityAdditionalInfoResponse>) -> Unit) {
        initOrganizationClient(organizationKeyAlias)?.getIdentityAdditionalInfo(rootIdentity)?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${OrganizationClient::class.java.simpleName}")))
    }

    /**
     * Goes through LicenseClient on the gateway using the default "MobIdSignedCertificate" alias.
     */
    internal fun checkLicense(callback: (Result<MIDLicenseResponse>) -> Unit) {
        initHttpSecureClient(LicenseClient::class.java)?.checkLicense(userId)?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${LicenseClient::class.java.simpleName}")))
    }

    /**
     * Built on getOrganizationLicenseAbilities: a failure is forwarded as is, and a success maps
     * each server custom field to MIDCustomField. A null customFields list yields an empty list,
     * so exactly one callback fires per response, because isSuccess and a non-null exception
     * exclude each other.
     */
    internal fun getDerivedCustomFields(keyAlias: String, callback: (Result<List<MIDCustomField>>) -> Unit) {
        getOrganizationLicenseAbilities(keyAlias) { response ->
            response.exceptionOrNull()?.let { callback(Result.failure(it)) }
            if (response.isSuccess) {
                response.getOrThrow().customFields
                    ?.map { MIDCustomField(it.fid, it.type, it.title, it.value) }
                    ?.let { callback(Result.success(it)) }
                    ?: callback(Result.success(emptyList()))
            }
        }
    }

    /**
     * Same flow as getDerivedCustomFields, but it returns the raw passportAttributes strings, or
     * an empty list when the server sends none.
     */
    internal fun getDerivedPassportAttributes(keyAlias: String, callback: (Result<List<String>>) -> Unit) {
        getOrganizationLicenseAbilities(keyAlias) { response ->
            response.exceptionOrNull()?.let { callback(Result.failure(it)) }
            if (response.isSuccess)
                callback(Result.success(response.getOrThrow().passportAttributes ?: emptyList()))
        }
    }

    /**
     * Uses the default certificate, while getOrganizationLicenseAbilities below asks the same
     * endpoint through an organization alias. Both send userId.
     */
    internal fun getLicenseAbilities(callback: (Result<MIDAbilitiesResponse>) -> Unit) {
        initHttpSecureClient(LicenseClient::class.java)?.getCertificateAbilities(userId)?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${LicenseClient::class.java.simpleName}")))
    }

    /**
     * Shared by getDerivedCustomFields and getDerivedPassportAttributes, which reshape its result.
     */
    internal fun getOrganizationLicenseAbilities(organizationKeyAlias: String, callback: (Result<MIDAbilitiesResponse>) -> Unit) {
        initOrganizationClient(organizationKeyAlias)?.getCertificateAbilities(userId)?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${OrganizationClient::class.java.simpleName}")))
    }

    /**
     * Without a targetOrganization the request goes to the auth host with no client certificate;
     * otherwise it goes to the gateway with the default certificate. A non-null error field in the
     * response is thrown inside mapCatching and so arrives as a failure carrying that text.
     * Otherwise clientCertificate is returned. The init failure message names CertificateClient on
     * both branches.
     */
    internal fun getCertificate(request: MIDCertificateRequest, callback: (Result<String>) -> Unit) {
        (if (request.targetOrganization == null) initAuthClient() else initHttpSecureClient(CertificateClient::class.java))
            ?.getCertificate(request)
            ?.enqueue(MIDResponseCallback { result ->
                callback(
                    result.mapCatching {
                        it.let { response ->
                            response.error?.let { error -> throw MIDGeneralException(error) }
                            response.clientCertificate
                        }
                    }
                )
            })
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${CertificateClient::class.java.simpleName}")))
    }

    /**
     * The file is streamed from disk by asRequestBody rather than read into memory first, and it
     * is sent under the form field "frame0" with the file's own name.
     */
    internal fun checkColoring(photoFile: File, callback: (Result<MIDColoringResponse>) -> Unit) {
        val requestBody = photoFile.asRequestBody("image/*".toMediaType())
        val multipartBody = MultipartBody.Part.createFormData("frame0", photoFile.name, requestBody)
        initHttpSecureClient(BaseClient::class.java)
            ?.checkColoring(multipartBody)
            ?.enqueue(MIDResponseCallback(callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))
    }

    /**
     * The sodFile and publicKey from the signature are packed into MIDVerifyIdentityRequest, and
     * the boolean result is taken from the response's verified field.
     */
    internal fun verifyRootIdentity(identity: String, signature: MIDSignatureVerification, callback: (Result<Boolean>) -> Unit) {
        initHttpSecureClient(BaseClient::class.java)
            ?.verifyRootIdentity(MIDVerifyIdentityRequest(identity, signature.sodFile, signature.publicKey))
            ?.enqueue(MIDBooleanResponseCallback({ it.verified }, callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))
    }

    /**
     * Unlike the root check, a negative answer becomes a failure. If verified is true, the
     * callback gets additional, which may be null. If it is false, a MIDDerivedIdentityException
     * is raised, with any additional info appended: additional "x" gives "Identity verification
     * failed! \nAdditional info: x", and null gives just the first sentence.
     */
    internal fun verifyDerivedIdentity(identity: String, signature: MIDSignatureVerification, encodedData: String,
                                       organizationKeyAlias: String, callback: (Result<String?>) -> Unit) {
        initOrganizationClient(organizationKeyAlias)
            ?.verifyDerivedIdentity(MIDVerifyIdentityRequest(identity, signature.sodFile, signature.publicKey, encodedData))
            ?.enqueue(MIDResponseCallback { result ->
                result.exceptionOrNull()?.let { callback(Result.failure(it)) }
                if (result.isSuccess) {
                    result.getOrThrow().let {
                        if (it.verified) callback(Result.success(it.additional))
                        else callback(Result.failure(MIDDerivedIdentityException("Identity verification failed!${it.additional?.let { additional -> " \nAdditional info: $additional" } ?: ""}")))
                    }
                }
            })
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${OrganizationClient::class.java.simpleName}")))
    }

    /**
     * userId is sent twice, as a plain argument and as a request-body part, alongside the MRZ
     * document number. Data groups 1 and 2 are required. Groups 3 to 16 are included only when the
     * chip data holds them and are otherwise passed as null. Each part's field name and file name
     * are both "dataGroupN".
     */
    internal fun verifyDocument(passport: MIDDocument, callback: (Result<Boolean>) -> Unit) {
        initHttpSecureClient(BaseClient::class.java)
            ?.verifyDocument(userId,
                userId.toRequestBody(),
                passport.ocrData.mrz.documentNumber.toRequestBody(),
                MultipartBody.Part.createFormData("dataGroup1", "dataGroup1", passport.chipData.dg1.encoded.toRequestBody()),
                MultipartBody.Part.createFormData("dataGroup2", "dataGroup2", passport.chipData.dg2.encoded.toRequestBody()),
                passport.chipData.dg3?.encoded?.let { MultipartBody.Part.createFormData("dataGroup3", "dataGroup3", it.toRequestBody()) },
                passport.chipData.dg4?.encoded?.let { MultipartBody.Part.createFormData("dataGroup4", "dataGroup4", it.toRequestBody()) },
                passport.chipData.dg5?.encoded?.let { MultipartBody.Part.createFormData("dataGroup5", "dataGroup5", it.toRequestBody()) },
                passport.chipData.dg6?.encoded?.let { MultipartBody.Part.createFormData("dataGroup6", "dataGroup6", it.toRequestBody()) },
                passport.chipData.dg7?.encoded?.let { MultipartBody.Part.createFormData("dataGroup7", "dataGroup7", it.toRequestBody()) },
                passport.chipData.dg8?.encoded?.let { MultipartBody.Part.createFormData("dataGroup8", "dataGroup8", it.toRequestBody()) },
                passport.chipData.dg9?.encoded?.let { MultipartBody.Part.createFormData("dataGroup9", "dataGroup9", it.toRequestBody()) },
                passport.chipData.dg10?.encoded?.let { MultipartBody.Part.createFormData("dataGroup10", "dataGroup10", it.toRequestBody()) },
                passport.chipData.dg11?.encoded?.let { MultipartBody.Part.createFormData("dataGroup11", "dataGroup11", it.toRequestBody()) },
                passport.chipData.dg12?.encoded?.let { MultipartBody.Part.createFormData("dataGroup12", "dataGroup12", it.toRequestBody()) },
                passport.chipData.dg13?.encoded?.let { MultipartBody.Part.createFormData("dataGroup13", "dataGroup13", it.toRequestBody()) },
                passport.chipData.dg14?.encoded?.let { MultipartBody.Part.createFormData("dataGroup14", "dataGroup14", it.toRequestBody()) },
                passport.chipData.dg15?.encoded?.let { MultipartBody.Part.createFormData("dataGroup15", "dataGroup15", it.toRequestBody()) },
                passport.chipData.dg16?.encoded?.let { MultipartBody.Part.createFormData("dataGroup16", "dataGroup16", it.toRequestBody()) }
            )
            ?.enqueue(MIDBooleanResponseCallback(null, callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))
    }

    /**
     * The log request is sent as is; success or failure is reported through
     * MIDBooleanResponseCallback with no mapper.
     */
    internal fun addLogEvent(request: MIDCreateLogRequest, callback: (Result<Boolean>) -> Unit) {
        initHttpSecureClient(BaseClient::class.java)?.addLogEvent(request)?.enqueue(MIDBooleanResponseCallback(null, callback))
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))
    }

    /**
     * page and pageSize are passed through unchanged with userId. On success only the logs list of
     * the response is handed back.
     */
    internal fun getLogEventRecords(page: Int, pageSize: Int, callback: (Result<List<MIDLogRecord>>) -> Unit) {
        initHttpSecureClient(BaseClient::class.java)?.getLogRecords(userId, page, pageSize)?.enqueue(MIDResponseCallback { res ->
            res.exceptionOrNull()?.let { callback(Result.failure(it)) }
            if(res.isSuccess) {
                res.getOrThrow().let { callback(Result.success(it.logs)) }
            }
        })
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))
    }

    /**
     * The parameters arrive as (sodFile, passportPhoto, selfiePhoto) but are passed to
     * MIDDaonLivenessRequest.create as (sodFile, selfiePhoto, passportPhoto). A failure is
     * forwarded, and a success passes the response through unchanged.
     */
    internal fun verifyDaonLiveness(sodFile: ByteArray, passportPhoto: String,
                                    selfiePhoto: String, callback: (Result<MIDDaonLivenessResponse>) -> Unit) {
        initHttpSecureClient(BaseClient::class.java)
            ?.verifyDaonLiveness(MIDDaonLivenessRequest.create(sodFile, selfiePhoto, passportPhoto))
            ?.enqueue(MIDResponseCallback { res ->
                res.exceptionOrNull()?.let { callback(Result.failure(it)) }
                if (res.isSuccess) res.getOrThrow().let { callback(Result.success(it)) }
            })
            ?: callback(Result.failure(MIDGeneralException("$ERROR_HTTP_CLIENT_INIT_FAILED${BaseClient::class.java.simpleName}")))
    }

    /**
     * Gateway client authenticated with the certificate stored under "MobIdSignedCertificate". Any
     * exception from key store loading or client setup is printed and turned into null, which
     * callers report as an init failure.
     */
    private fun <T> initHttpSecureClient(clazz: Class<T>): T? {
        return try {
            val okHttpClient = initHttpClient(true, "MobIdSignedCertificate")
            initRetrofit(apiBaseUrl, okHttpClient, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Same as initHttpSecureClient, but the client certificate comes from the caller's
     * organizationKeyAlias and the interface is fixed to OrganizationClient.
     */
    private fun initOrganizationClient(organizationKeyAlias: String): OrganizationClient? {
        return try {
            val okHttpClient = initHttpClient(true, organizationKeyAlias)
            initRetrofit(apiBaseUrl, okHttpClient, OrganizationClient::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Calls initHttpClient with its defaults, so useTLS is false and an empty key store is used.
     * No client certificate is presented, and requests go to the auth host.
     */
    private fun initAuthClient(): CertificateClient? {
        return try {
            val okHttpClient = initHttpClient()
            initRetrofit(authApiBaseUrl, okHttpClient, CertificateClient::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns a new OkHttpClient on every call, so no connection pool or TLS session is shared
     * between requests made by this class.
     */
    private fun initHttpClient(useTLS: Boolean = false, keyAlias: String = "MobIdSignedCertificate"): OkHttpClient {
        val okHttpClientBuilder = OkHttpClient.Builder()

        // runBlocking blocks the calling thread while the key store loads. With useTLS, a missing
        // key store throws a MIDGeneralException, which the init methods catch. Without useTLS, an
        // empty key store of the platform default type is loaded instead.
        val keyStore = runBlocking {
            if (useTLS) CryptUtils.loadKeyStore(secureStorage(), keyAlias) ?: throw MIDGeneralException("")
            else null
        } ?: KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }

        // Keeps only X.509 key managers that hold both a private key and a certificate chain for
        // the "mobid" entry, each wrapped in MIDKeyManager for that alias. An empty key store
        // therefore yields an empty array.
        fun generateKeyManagers(): Array<KeyManager> {
            val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // The key store password is supplied only for a storage-loaded key store; the empty
            // default store is opened with null.
            keyManagerFactory.init(keyStore, if (useTLS) MIDLicensing.REMOTE_KS_PASS else null)
            return keyManagerFactory.keyManagers
                .filterIsInstance<X509KeyManager>()
                .filter { (it.getPrivateKey("mobid") != null) && (it.getCertificateChain("mobid") != null) }
                .map { MIDKeyManager(it, "mobid") }
                .toTypedArray<KeyManager>()
        }

        // An empty array here means the SSL context offers no client certificate.
        val keyManagers = generateKeyManagers()

        // Client certificate chain of the "mobid" entry; entries that are not X.509 stay as null
        val certificates = keyStore
            .takeIf { it.containsAlias("mobid") }
            ?.getCertificateChain("mobid")
            ?.map { it as? X509Certificate }
            ?.toTypedArray()
            ?: arrayOf()

        // Receives the gateway host name and the "mobid" chain even when the auth client is being
        // built; useTLS tells it which kind of client this is.
        val trustManager = MIDTrustManager(useTLS, apiGatewayHostName, certificates)

        // The protocol name follows useTLS, and the context is initialised with the filtered key
        // managers, the single trust manager and a fresh SecureRandom.
        val sslContext = SSLContext.getInstance(if (useTLS) "TLS" else "SSL").apply {
            init(keyManagers, arrayOf(trustManager), SecureRandom())
        }

        // At level NONE this interceptor logs nothing. OkHttp runs application interceptors in the
        // order they are added, so it runs before SslCertificateLogger.
        val loggingInterceptor = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE }
        okHttpClientBuilder.addInterceptor(loggingInterceptor)
        okHttpClientBuilder.addInterceptor(SslCertificateLogger)
        okHttpClientBuilder.hostnameVerifier { hostname, session ->
            Log.d("MID_NETWORK", "hostnameVerifier: $hostname, $session")
            true
        }

        // OkHttp needs the trust manager alongside the socket factory, and it is the same instance
        // the SSL context was initialised with.
        okHttpClientBuilder.sslSocketFactory(sslContext.socketFactory, trustManager)
        // Allows up to 120 seconds between reads of a response, longer than the 15-second connect
        // limit.
        okHttpClientBuilder.readTimeout(120, TimeUnit.SECONDS)
        okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS)

        return okHttpClientBuilder.build()
    }

    /**
     * Builds the Retrofit proxy for clientClass on the given base URL. baseUrl throws
     * IllegalArgumentException if the URL does not end in "/", and the init methods turn that into
     * a null client.
     */
    private fun <T> initRetrofit(url: String, okHttpClient: OkHttpClient, clientClass: Class<T>): T {
        return Retrofit.Builder().baseUrl(url).client(okHttpClient).addConverterFactory(gsonConverterFactory).build().create(clientClass)
    }

    /**
     * The host names are formed as prefix.base, so the gateway host is "gateway." followed by
     * API_BASE_URL. The ports are kept as strings because they are only spliced into URLs.
     */
    companion object {
        private const val API_BASE_URL = "api.identity.example"
        private const val API_VERSION = "v1"

        private const val API_GATEWAY_PREFIX = "gateway"
        private const val API_AUTH_PREFIX = "auth"

        private const val API_GATEWAY_PORT = "10900"
        private const val API_AUTH_PORT = "443"

        /**
         * Followed by the client interface's simple name, so a failed BaseClient setup reads "Http
         * client initialization failed: BaseClient".
         */
        private const val ERROR_HTTP_CLIENT_INIT_FAILED = "Http client initialization failed: "
    }
}
