/*
 * Exposes one process-wide client for an identity flow. Document data arrives from OCR
 * (storeOCRData) or manual entry (manualDocumentData), an NFC chip read turns it into a cached
 * MIDDocument, createRootIdentity registers that document over the network and saves it, and
 * createOrganizationIdentity derives per-organization identities from the saved root. Most public
 * calls first ask MIDLicensing for an ability or a derived certificate, then delegate to
 * MIDNetwork and report through a Result callback, often through several nested callbacks. State
 * shared between these steps lives in volatile fields (OCR result, manual MRZ, chip data), in
 * SecureStorage (photos, root identity JSON, SOD, user id) and in an in-memory StateFlow of
 * organization identities. The vault methods wrap VaultStorage calls in fire-and-forget
 * coroutines, and initialize in the companion must have created the client before getInstance
 * returns it.
 */
package id.mob.apiclient

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import id.mob.apiclient.extensions.isConnected
import id.mob.apiclient.extensions.isDeviceRooted
import id.mob.apiclient.extensions.base64ToBitmap
import id.mob.apiclient.extensions.toBase64
import id.mob.apiclient.extensions.toByteArray
import id.mob.apiclient.json.createGson
import id.mob.apiclient.licensing.MIDLicensing
import id.mob.apiclient.models.MIDApiAbilities
import id.mob.apiclient.models.MIDCreateDerivedIdentity
import id.mob.apiclient.models.MIDCustomField
import id.mob.apiclient.models.MIDDerivedIdentity
import id.mob.apiclient.models.MIDIdentity
import id.mob.apiclient.models.MIDLicenseInfo
import id.mob.apiclient.models.MIDLogEvent
import id.mob.apiclient.models.MIDLogRecord
import id.mob.apiclient.models.MIDOrganizationExtendedInfo
import id.mob.apiclient.models.SecureStorage
import id.mob.apiclient.models.description
import id.mob.apiclient.models.documentdata.MIDDocument
import id.mob.apiclient.models.documentdata.MIDPassportVerification
import id.mob.apiclient.models.documentdata.MIDRequestedCustomAttribute
import id.mob.apiclient.models.documentdata.MIDRequestedPassportAttribute
import id.mob.apiclient.models.documents.DocumentTypeSupported
import id.mob.apiclient.models.documents.PassportSpec
import id.mob.apiclient.models.exceptions.MIDClientNotInitializedException
import id.mob.apiclient.models.exceptions.MIDDerivedIdentityException
import id.mob.apiclient.models.exceptions.MIDDeviceIsRootedException
import id.mob.apiclient.models.exceptions.MIDGeneralException
import id.mob.apiclient.models.exceptions.MIDIdentityException
import id.mob.apiclient.models.exceptions.MIDLicenseException
import id.mob.apiclient.models.exceptions.MIDLivenessException
import id.mob.apiclient.models.exceptions.MIDNeedAcceptUserConsent
import id.mob.apiclient.models.exceptions.MIDNfcException
import id.mob.apiclient.models.exceptions.MIDNoInternetException
import id.mob.apiclient.models.requests.MIDCreateLogRequest
import id.mob.apiclient.models.responses.MIDDaonLivenessResponse
import id.mob.apiclient.network.MIDNetwork
import id.mob.apiclient.nfc.NfcReader
import id.mob.apiclient.nfc.ReadNfcStates
import id.mob.apiclient.vault.OrganizationPair
import id.mob.apiclient.vault.VaultFileDescriptor
import id.mob.apiclient.vault.VaultStorage

import java.io.FileNotFoundException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import net.sf.scuba.data.Gender

import org.jmrtd.lds.icao.MRZInfo

/**
 * Instances come only from initialize in the companion, which keeps one in selfInstance.
 * Collaborators reach the Context through contextProvider. password is not kept as a property; it
 * is handed only to MIDLicensing.
 */
public class MIDApiClient private constructor(
    private val organizationName: String,
    private val subOrganizationName: String,
    private val contextProvider: () -> Context,
    password: String,
) {
    /**
     * Created eagerly. The lazy collaborators below receive it through lambdas, so they all share
     * this one SecureStorage.
     */
    internal val secureStorage = SecureStorage(contextProvider)

    internal val gson = createGson()

    /**
     * Chip data from the last successful NFC read, which is network-verified first when
     * IDENTITY_PRIVATE_VERIFY is licensed. readNFCData returns it instead of reading again,
     * createRootIdentity requires it, and resetNfcData and wipeData clear it. It is volatile so
     * that writes made inside reader callbacks are visible to later calls on other threads.
     */
    @Volatile
    private var nfcData: MIDDocument? = null
    
    /**
     * There is one reader per client, so isActive in readNFCData can see a read started by an
     * earlier call.
     */
    private val nfcReader by lazy { NfcReader() }

    /**
     * Set by storeOCRData and cleared by manualDocumentData and wipeData. Wherever an MRZ is
     * needed, its getMrzInfo result takes precedence over manualMRZInfo.
     */
    @Volatile
    internal var ocrPassportData: PassportSpec.OcrResult? = null

    /**
     * Built by manualDocumentData. It is used only when ocrPassportData is null or yields no MRZ.
     */
    @Volatile
    internal var manualMRZInfo: MRZInfo? = null

    internal val vaultStorage by lazy { VaultStorage(contextProvider, { secureStorage }) }

    /**
     * Lazy like vaultStorage and licensing, so nothing here is built until first use. Dependencies
     * are passed as lambdas, which lets each lazy value be created in whatever order it is first
     * touched.
     */
    private val network by lazy { MIDNetwork { secureStorage } }

    /**
     * Needs network, which in turn needs secureStorage. The first licensing access therefore may
     * build the network layer as well.
     */
    internal val licensing by lazy {
        MIDLicensing({ network }, { secureStorage }, organizationName, subOrganizationName, password)
    }

    /**
     * In-memory list of derived organization identities. Changes go through update, which may
     * rerun its lambda on concurrent modification, so the lambdas given to it only compute a new
     * list. wipeData empties it.
     */
    internal val currentOrganizationIdentityList = MutableStateFlow<List<MIDOrganizationExtendedInfo>>(emptyList())

    /**
     * Synchronous delegation to MIDLicensing, answered from its current licence state.
     */
    public fun checkAbilityAvailable(ability: MIDApiAbilities): Boolean {
        return licensing.isAbilityAvailable(ability)
    }

    public fun getAbilities(): List<MIDApiAbilities> {
        return licensing.getAbilities()
    }

    /**
     * Delegates unchanged. The organization pair given here may differ from the one this client
     * was initialized with.
     */
    public fun getRequestedPassportAttributesFieldsFromLicense(
        organizationName: String,
        subOrganizationName: String,
        callback: (Result<List<String>>) -> Unit,
    ) {
        licensing.getRequestedPassportAttributesFields(organizationName, subOrganizationName, callback)
    }

    /**
     * Works in two steps. The derived certificate of the given pair is checked first, and only on
     * success are the custom fields fetched under the alias licensing maps that pair to.
     */
    public fun getOrganizationCustomFields(
        organizationName: String, subOrganizationName: String,
        callback: (Result<List<MIDCustomField>>) -> Unit
    ) {
        licensing.checkDerivedCertificate(organizationName, subOrganizationName) {
            // onFailure and the isSuccess branch exclude each other, so only one of the two paths
            // runs per certificate result.
            it.onFailure { callback.invoke(Result.failure(it)) }
            if (it.isSuccess) {
                network.getDerivedCustomFields(licensing.getOrganizationAlias(organizationName, subOrganizationName), callback)
            }
        }

    }

    /**
     * Keeps the OCR result in memory and its three images as Base64 in secure storage. Passing
     * null clears the in-memory result and all three stored images.
     */
    internal suspend fun storeOCRData(ocrData: PassportSpec.OcrResult?) {
        coroutineScope {
            ocrPassportData = ocrData?.copy()
            secureStorage.userScannedPhotoString = ocrData?.photo?.toBase64()
            secureStorage.documentPhotoString = ocrData?.passportPagePhoto?.toBase64()
            secureStorage.documentSecondPhotoString = ocrData?.dataPagePhoto?.toBase64()
        }
    }

    /**
     * Builds an MRZ from typed-in data so the chip can be read without OCR. Only the document
     * number, birth date and expiry are filled in. Names, issuing state and optional data stay
     * empty, and the first three fields are the ones the chip access key is derived from.
     */
    public fun manualDocumentData(
        documentType: String, passportNumber: String, birthdayDate: String,
        expireDate: String
    ) {
        // Cleared first because every MRZ lookup prefers OCR data. Without this step, an earlier
        // scan would override the manual entry.
        ocrPassportData = null
        // documentType is matched against each supported spec's SPEC_KEY. An unknown key leaves
        // spec null.
        val spec = DocumentTypeSupported.entries.map { it.docSpec }
            .firstOrNull { it.SPEC_KEY == documentType }
        // For an unmatched type nothing is assigned, so manualMRZInfo keeps its previous value
        // while ocrPassportData has already been cleared.
        if (spec != null) {
            // DOCTYPE picks the MRZ layout, and the factory methods take their arguments in
            // different orders. In TD1 the document number is third and the dates are fifth and
            // seventh. In TD2 and TD3 the number is fifth and the dates are seventh and ninth.
            manualMRZInfo = when (spec.DOCTYPE) {
                MRZInfo.DOC_TYPE_ID1 -> {
                    MRZInfo.createTD1MRZInfo(
                        "I",
                        "",
                        passportNumber,
                        "",
                        birthdayDate,
                        Gender.UNSPECIFIED,
                        expireDate,
                        "XXX",
                        "",
                        "",
                        ""
                    )
                }
                MRZInfo.DOC_TYPE_ID2 -> {
                    MRZInfo.createTD2MRZInfo(
                        "I", // jmrtd takes only A, C or I as a TD2 document code
                        "",
                        "",
                        "",
                        passportNumber,
                        "XXX",
                        birthdayDate,
                        Gender.UNSPECIFIED,
                        expireDate,
                        ""
                    )
                }
                MRZInfo.DOC_TYPE_ID3 -> {
                    MRZInfo.createTD3MRZInfo(
                        "P",
                        "",
                        "",
                        "",
                        passportNumber,
                        "XXX",
                        birthdayDate,
                        Gender.UNSPECIFIED,
                        expireDate,
                        ""
                    )
                }
                else -> { // default to TD3
                    MRZInfo.createTD3MRZInfo(
                        "P",
                        "",
                        "",
                        "",
                        passportNumber,
                        "XXX",
                        birthdayDate,
                        Gender.UNSPECIFIED,
                        expireDate,
                        ""
                    )
                }
            }
        }
    }

    /**
     * The result goes to readFinished. readProgress receives the reader's states, plus DATA_VERIFY
     * before network verification. timeout is handed to the reader at initialization.
     */
    public suspend fun readNFCData(
        activity: Activity, timeout: Long = 15000L,
        readProgress: ((ReadNfcStates) -> Unit)? = null, readFinished: (Result<MIDDocument>) -> Unit
    ) {
        coroutineScope {
            // If a read is already running, this call returns without invoking readFinished; only
            // the earlier call's callback will report.
            if (nfcReader.isActive()) {
                Log.d("MID.NFC", "NFC already in progress")
                return@coroutineScope
            }
            // A cached document is returned at once without touching the chip. Call resetNfcData
            // first to force a fresh read.
            nfcData?.let {
                Log.d("MID.NFC", "NFC already read")
                readFinished.invoke(Result.success(it))
                return@coroutineScope
            }
            // the chip license check is switched off
            if (false and !licensing.isAbilityAvailable(MIDApiAbilities.IDENTITY_PRIVATE_CREATE)) {
                readFinished.invoke(Result.failure(MIDLicenseException("Work with Chip DataGroups are not enabled")))
                return@coroutineScope
            }

            // The OCR MRZ is used first, then the manual one. Either may be null, and the result
            // is passed to the reader as is.
            val mrzInfo = ocrPassportData?.getMrzInfo() ?: manualMRZInfo
            try {
                // Initialization errors are reported as failures, and no read is started.
                nfcReader.initializeNFC(activity, mrzInfo, timeout)
            } catch (ex: Exception) {
                readFinished.invoke(Result.failure(ex))
                return@coroutineScope
            }
            // The reader is stopped inside the completion callback before the result is handled,
            // so both success and failure release it.
            nfcReader.readNfcChip(readProgress) { result ->
                nfcReader.stopNFCReading()
                // storeDataFunc caches the document and runs storeDocumentData to completion on
                // the callback's thread. Only then does it report success, so readFinished sees
                // success only after that step is done.
                result.onSuccess {
                    // store data to process later
                    val storeDataFunc = {
                        nfcData = it
                        runBlocking { storeDocumentData(it) }
                        readFinished.invoke(Result.success(it))
                    }
                    // With IDENTITY_PRIVATE_VERIFY licensed, the document is cached only after the
                    // network confirms it. A false answer becomes MIDNfcGeneralException and a
                    // network error is passed through; neither case touches nfcData.
                    if (licensing.isAbilityAvailable(MIDApiAbilities.IDENTITY_PRIVATE_VERIFY)) {
                        readProgress?.invoke(ReadNfcStates.DATA_VERIFY)
                        network.verifyDocument(it) {
                            it.onFailure {
                                readFinished.invoke(Result.failure(it))
                            }
                            if (it.isSuccess) {
                                if (it.getOrThrow()) {
                                    storeDataFunc.invoke()
                                } else {
                                    readFinished.invoke(
                                        Result.failure(
                                            MIDNfcException.MIDNfcGeneralException("Unspecified error with data verification")
                                        )
                                    )
                                }
                            }
                        }
                    } else {
                        storeDataFunc.invoke()
                    }
                }
                result.onFailure {
                    // NFC read failed
                    readFinished.invoke(result)
                }
            }
        }
    }

    public fun stopNFCReading() {
        nfcReader.stopNFCReading()
    }

    /**
     * Stops any read and drops the cached document, so the next readNFCData reads the chip again.
     * The OCR result and the manual MRZ are kept.
     */
    public fun resetNfcData() {
        stopNFCReading()
        nfcData = null
    }

    /**
     * Clears the organization list, secure storage and the three in-memory document fields. The
     * callback, if given, always receives success(true).
     */
    public fun wipeData(callback: ((Result<Boolean>) -> Unit)? = null) {
        currentOrganizationIdentityList.update {
            emptyList()
        }
        secureStorage.wipeData()
        ocrPassportData = null
        nfcData = null
        manualMRZInfo = null
        callback?.invoke(Result.success(true))
    }

    /**
     * Unlike the ByteArray overload, this one compares without checking the FACE_RECOGNITION
     * ability first.
     */
    public fun checkSelfiePhoto(selfie: Bitmap, callback: (Result<Boolean>) -> Unit) {
        checkSelfiePhotoList(listOf(selfie), callback)
    }

    /**
     * Compares the stored electronic photo against the first selfie and up to four more; entries
     * past the fifth are ignored. The callback receives the comparison's global flag.
     */
    private fun checkSelfiePhotoList(selfies: List<Bitmap>, callback: (Result<Boolean>) -> Unit) {
        if (selfies.isEmpty()) {
            callback.invoke(Result.failure(MIDGeneralException("List of photos should not be empty")))
        }
        // The stored Base64 electronic photo is converted by selfiePhotoToBitmap, which is run to
        // completion on the calling thread.
        val profilePhoto = secureStorage.userElectronicPhotoString
            ?.let { runBlocking { it.selfiePhotoToBitmap() } }?: Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        network.comparePhotos(
            profilePhoto.toByteArray(),
            selfies[0].toByteArray(),
            selfies.getOrNull(1)?.toByteArray(),
            selfies.getOrNull(2)?.toByteArray(),
            selfies.getOrNull(3)?.toByteArray(),
            selfies.getOrNull(4)?.toByteArray(),
        ) {
            it.onFailure {
                callback.invoke(Result.failure(it))
            }

            it.onSuccess {
                callback.invoke(Result.success(it.global))
            }
        }
    }

    /**
     * Without the FACE_RECOGNITION ability the comparison is skipped and success(true) is
     * reported, so callers cannot tell a skipped check from a passed one.
     */
    public fun checkSelfiePhoto(selfie: ByteArray, callback: (Result<Boolean>) -> Unit) {
        if (!licensing.isAbilityAvailable(MIDApiAbilities.FACE_RECOGNITION)) {
            callback.invoke(Result.success(true))
            return
        }
        // The bytes must be an image format that BitmapFactory can decode.
        val selfieBitmap = BitmapFactory.decodeByteArray(selfie, 0, selfie.size)
        checkSelfiePhotoList(listOf(selfieBitmap), callback)
    }

    /**
     * Each photo getter decodes a Base64 string written by storeOCRData and returns null when
     * nothing is stored.
     */
    public suspend fun getDocumentPhoto(): Bitmap? {
        return coroutineScope {
            secureStorage.documentPhotoString?.base64ToBitmap()
        }
    }

    public suspend fun getScannedPhoto(): Bitmap? {
        return coroutineScope {
            secureStorage.userScannedPhotoString?.base64ToBitmap()
        }
    }

    /**
     * Returns the stored Base64 string without decoding it.
     */
    public suspend fun getScannedPhotoBase64(): String? {
        return coroutineScope {
            secureStorage.userScannedPhotoString
        }
    }

    public suspend fun getDataPagePhoto(): Bitmap? {
        return coroutineScope {
            secureStorage.documentSecondPhotoString?.base64ToBitmap()
        }
    }

    /**
     * Prefers the electronic photo and falls back to the scanned one when the electronic photo is
     * null or empty. Decode errors yield null instead of an exception.
     */
    public suspend fun getElectronicPhoto(): Bitmap? {
        return coroutineScope {
            val photoBase64 = secureStorage.userElectronicPhotoString
                .let {
                    if (it.isNullOrEmpty()) {
                        secureStorage.userScannedPhotoString
                    } else it
                }
            try {
                photoBase64?.base64ToBitmap()
            } catch (ex: Exception) {
                null
            }
        }
    }

    /**
     * Uses the same fallback as getElectronicPhoto but returns the string undecoded.
     */
    public suspend fun getElectronicPhotoBase64(): String? {
        return coroutineScope {
            secureStorage.userElectronicPhotoString
                .let {
                    if (it.isNullOrEmpty()) {
                        secureStorage.userScannedPhotoString
                    } else it
                }
        }
    }

    /**
     * Rebuilds the root identity from the JSON saved by createRootIdentity and reattaches the
     * photos from secure storage. If nothing is stored or parsing fails, wipeData runs and null is
     * returned. A call with no root identity therefore clears all client state, including the
     * organization list.
     */
    public suspend fun loadRootIdentity(): MIDIdentity? {
        return coroutineScope {
            secureStorage.rootIdentityString?.let {
                try {
                    gson.fromJson(it, MIDIdentity::class.java)
                        .also { identity ->
                            identity.userPhotoBase64 = secureStorage.userElectronicPhotoString
                            ?: secureStorage.userScannedPhotoString ?: ""
                            // userPhotoBase64 uses the electronic photo, else the scanned one,
                            // else an empty string. Unlike getElectronicPhoto, an empty electronic
                            // string is kept here rather than falling back. An empty string maps
                            // to a null Bitmap, here and for the two document photos below.
                            identity.userPhoto = identity.userPhotoBase64
                                .let {
                                    if (it.isEmpty()) null else it.base64ToBitmap()
                                }
                            identity.passportPhotoBase64 = secureStorage.documentPhotoString ?: ""
                            identity.passportPhoto = identity.passportPhotoBase64
                                .let {
                                    if (it.isEmpty()) null else it.base64ToBitmap()
                                }
                            identity.dataPagePhotoBase64 = secureStorage.documentSecondPhotoString ?: ""
                            identity.dataPagePhoto = identity.dataPagePhotoBase64
                                .let {
                                    if (it.isEmpty()) null else it.base64ToBitmap()
                                }
                        }
                        .let {
                            // Returning from the scope here skips the wipe below; only the null
                            // and exception paths reach it.
                            return@coroutineScope it
                        }
                } catch (ex: Exception) {
                    Log.e("MID API", ex.message ?: "", ex)
                }
            }
            wipeData()
            null
        }
    }
    /**
     * Runs the optical document check only when OPTICAL_CHECK is licensed and a decodable document
     * photo is stored. Every other case reports success(true), which lets createRootIdentity
     * proceed. For example, with no documentPhotoString stored, the callback gets success(true)
     * and no network call is made.
     */
    private suspend fun performCombinedCheck(callback: (Result<Boolean>) -> Unit) {
        coroutineScope {
            if (!licensing.isAbilityAvailable(MIDApiAbilities.OPTICAL_CHECK)) {
                callback(Result.success(true))
                return@coroutineScope
            }
            val docPhoto = secureStorage.documentPhotoString ?: run {
                callback(Result.success(true))
                return@coroutineScope
            }
            val bitPhoto = docPhoto.base64ToBitmap()?.toByteArray() ?: run {
                callback(Result.success(true))
                return@coroutineScope
            }
            // Uses the same MRZ preference as readNFCData; the value may be null.
            val mrzInfo = ocrPassportData?.getMrzInfo() ?: manualMRZInfo
            network.passportCombinedCheck(bitPhoto, mrzInfo, callback)
        }
    }

    /**
     * Sends the identity and signature data from identityCreateResponse for network verification.
     */
    public fun verifyRootIdentity(identity: MIDIdentity, callback: (Result<Boolean>) -> Unit) {
        network.verifyRootIdentity(
            identity.identityCreateResponse.identity,
            identity.identityCreateResponse.signatureVerificationData,
            callback
        )
    }
    /**
     * Loads the stored root identity and verifies it. A missing JSON makes fromJson return null,
     * which the !! turns into an exception. That exception, any parse error and any exception
     * thrown synchronously by the verify call are all reported as "No root identity created".
     * Unlike loadRootIdentity, this method never wipes data.
     */
    public fun verifyRootIdentity(callback: (Result<Boolean>) -> Unit) {
        gson.runCatching {
            val identity = gson.fromJson(secureStorage.rootIdentityString, MIDIdentity::class.java)!!
            verifyRootIdentity(identity = identity, callback = callback)
        }.onFailure {
            callback.invoke(Result.failure(MIDIdentityException("No root identity created")))
        }
    }

    /**
     * Adapter for callers that expect a Boolean: any success, whatever its String? payload,
     * becomes true. The JvmName is needed because the callback types of the two overloads erase to
     * the same JVM signature.
     */
    @Deprecated(
        message = "Additional data for application added ",
        replaceWith = ReplaceWith("verifyDerivedIdentity", "MIDDerivedIdentity", "String", "(Result<String?>) -> Unit")
    )
    @JvmName("verifyDerivedIdentityOld")
    public fun verifyDerivedIdentity(
        identity: MIDDerivedIdentity, encodedData: String,
        callback: (Result<Boolean>) -> Unit
    ) {
        verifyDerivedIdentity(identity, encodedData) { result: Result<String?> ->
            result.onFailure { callback.invoke(Result.failure(it)) }
            result.onSuccess {
                callback.invoke(Result.success(true))
            }
        }
    }

    /**
     * Checks the organization's derived certificate first. It then sends the identity, its
     * signature data, encodedData and the organization alias for verification, and passes the
     * String? from MIDNetwork to the callback.
     */
    public fun verifyDerivedIdentity(
        identity: MIDDerivedIdentity, encodedData: String,
        callback: (Result<String?>) -> Unit
    ) {
        licensing.checkDerivedCertificate(
            identity.organizationName, identity.subOrganizationName
        ) {
            it.onFailure { callback.invoke(Result.failure(it)) }
            it.onSuccess {
                network.verifyDerivedIdentity(
                    identity.identity, identity.signatureVerificationData, encodedData,
                    licensing.getOrganizationAlias(identity.organizationName, identity.subOrganizationName), callback
                )
            }
        }
    }

    /**
     * Boolean adapter for the string-keyed overload, renamed on the JVM for the same erasure
     * reason as the one above.
     */
    @Deprecated(
        message = "Additional data for application added ",
        replaceWith = ReplaceWith("verifyDerivedIdentity", "String", "String", "(Result<String?>) -> Unit")
    )
    @JvmName("verifyDerivedIdentityOld")
    public fun verifyDerivedIdentity(
        derivedIdentity: String,
        encodedData: String,
        callback: (Result<Boolean>) -> Unit
    ) {
        verifyDerivedIdentity(derivedIdentity, encodedData) { result: Result<String?> ->
            result.onFailure { callback.invoke(Result.failure(it)) }
            result.onSuccess {
                callback.invoke(Result.success(true))
            }
        }
    }

    /**
     * Looks the identity up by identityString in the in-memory list only. An identity that is
     * absent from that list fails with MIDDerivedIdentityException.
     */
    public fun verifyDerivedIdentity(
        derivedIdentity: String,
        encodedData: String,
        callback: (Result<String?>) -> Unit
    ) {
        loadOrganizationIdentity(derivedIdentity)
            ?.let {
                verifyDerivedIdentity(it.derivedIdentity, encodedData, callback)
            }
            ?: callback.invoke(Result.failure(MIDDerivedIdentityException("Identity has not been created")))
    }

    /**
     * Requires, in this order, the IDENTITY_PRIVATE_CREATE ability, a cached chip read and a
     * passing combined check.
     */
    public suspend fun createRootIdentity(callback: (Result<MIDIdentity>) -> Unit) {
        coroutineScope {
            if (!licensing.isAbilityAvailable(MIDApiAbilities.IDENTITY_PRIVATE_CREATE)) {
                callback.invoke(Result.failure(MIDLicenseException("Creating identity is disabled")))
                return@coroutineScope
            }

            val passport = nfcData
            if (passport != null) {
                performCombinedCheck {
                    it.onFailure { callback.invoke(Result.failure(it)) }
                    it.onSuccess {
                        if (it) {
                            // Copies the chip's DG1 MRZ over the OCR MRZ of the cached document
                            // before upload, so the chip value is what gets sent and saved.
                            passport.ocrData.mrz = passport.chipData.dg1.mrzInfo
                            network.createRootIdentity(passport) {
                                it.onFailure { callback.invoke(Result.failure(it)) }
                                // The identity is saved as JSON before success is reported.
                                // loadRootIdentity and verifyRootIdentity read it back from there.
                                it.onSuccess { createResult ->
                                    MIDIdentity(passport, createResult)
                                        .also { identity ->
                                            secureStorage.rootIdentityString = gson.toJson(identity)
                                            callback.invoke(Result.success(identity))
                                        }
                                }
                            }
                        } else {
                            // A false result from the combined check lands here.
                            callback.invoke(Result.failure(MIDIdentityException("Unclassified exception")))
                        }
                    }
                }
            } else {
                callback(Result.failure(MIDIdentityException("Chip data is not available! Please scan chip to create identity.")))
            }
        }
    }

    /**
     * Runs a chain of checks, and each failure goes to the callback. The checks are: no existing
     * identity for the pair, a stored root identity, root verification, the target's derived
     * certificate, and the IDENTITY_DERIVED_CREATE ability for that organization. Only then is the
     * derived identity created. The result is returned but not added to
     * currentOrganizationIdentityList by this method.
     */
    public suspend fun createOrganizationIdentity(
        targetOrganizationName: String,
        targetSubOrganizationName: String,
        requestedPassportAttributes: List<MIDRequestedPassportAttribute>,
        requestedCustomAttributes: List<MIDRequestedCustomAttribute>,
        encoded: String,
        callback: (Result<MIDCreateDerivedIdentity>) -> Unit,
    ) {
        coroutineScope {
            // Duplicate detection uses the in-memory list and matches on the derived identity's
            // organization and sub-organization.
            if (loadOrganizationIdentity(
                    targetOrganizationName,
                    targetSubOrganizationName
                ) != null) {
                callback.invoke(
                    Result.failure(
                        MIDIdentityException(
                            "Identity for $targetOrganizationName / $targetSubOrganizationName already exits"
                        )
                    )
                )
                return@coroutineScope
            }
            // If no root identity is stored, loadRootIdentity wipes all client data, and the elvis
            // at the end then reports "No root identity created".
            loadRootIdentity()?.let { identity ->
                verifyRootIdentity(identity) { verified ->
                    verified.onFailure { callback.invoke(Result.failure(it)) }
                    verified.onSuccess {
                        if (it) {
                            licensing.checkDerivedCertificate(
                                targetOrganizationName, targetSubOrganizationName
                            ) {
                                it.onFailure { callback.invoke(Result.failure(it)) }
                                it.onSuccess {
                                    licensing.isOrganizationAbilityAvailable(targetOrganizationName, targetSubOrganizationName,
                                        MIDApiAbilities.IDENTITY_DERIVED_CREATE) {
                                        it.onFailure { callback.invoke(Result.failure(it)) }
                                        it.onSuccess {
                                            if (it) {
                                                // Sends the root identity, the chip's SOD, encoded
                                                // and the target alias. In MIDPassportVerification
                                                // the first four flags are fixed to true; the rest
                                                // are read from the chip's authentication data.
                                                network.createDerivedIdentity(
                                                    identity.identityCreateResponse.identity,
                                                    identity.passport.chipData.sod.encoded,
                                                    encoded,
                                                    licensing.getOrganizationAlias(targetOrganizationName, targetSubOrganizationName),
                                                    MIDPassportVerification(
                                                        true, true, true, true,
                                                        identity.passport.chipData.authData.isAASupported, identity.passport.chipData.authData.isAAPassed,
                                                        identity.passport.chipData.authData.isBACSupported, identity.passport.chipData.authData.isBACPassed,
                                                        identity.passport.chipData.authData.isAASupported, identity.passport.chipData.authData.isAAPassed,
                                                        identity.passport.chipData.authData.isEACSupported, identity.passport.chipData.authData.isEACPassed
                                                    ),
                                                    requestedPassportAttributes,
                                                    requestedCustomAttributes
                                                ) {
                                                    it.onFailure { callback.invoke(Result.failure(it)) }
                                                    // userId is read from secure storage when the result
                                                    // arrives, not when the call started.
                                                    it.onSuccess { additional ->
                                                        callback.invoke(
                                                            Result.success(
                                                                MIDCreateDerivedIdentity(
                                                                    MIDDerivedIdentity(
                                                                        secureStorage.userId,
                                                                        targetOrganizationName, targetSubOrganizationName,
                                                                        additional.identity, additional.licenseInfo,
                                                                        additional.signatureVerificationData
                                                                    ),
                                                                    additional.additional
                                                                )
                                                            )
                                                        )
                                                    }
                                                }
                                            } else {
                                                callback.invoke(Result.failure(MIDLicenseException("Creating organization identity is disabled")))
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            callback.invoke(Result.failure(MIDIdentityException("Root identity verification failed")))
                        }
                    }
                }
            } ?: callback.invoke(Result.failure(MIDIdentityException("No root identity created")))
        }
    }

    /**
     * Finds the identity by identityString, checks its derived certificate and fetches the
     * identity's additional info, returning only requestedCustomAttributes. Both the certificate
     * check and the alias use the entry's organizationName and identityName.
     */
    public fun getCustomAttributes(id: String,
                                   callback: (Result<List<MIDRequestedCustomAttribute>>) -> Unit) {
        loadOrganizationIdentity(id)
            ?.let { identity ->
                licensing.checkDerivedCertificate(identity.organizationName, identity.identityName) {
                    it.onFailure { callback.invoke(Result.failure(it)) }
                    it.onSuccess {
                        network.getIdentityAdditionalInfo(
                            id, licensing.getOrganizationAlias(identity.organizationName, identity.identityName)) {
                            it.onFailure { callback.invoke(Result.failure(it)) }
                            it.onSuccess { response ->
                                callback.invoke(Result.success(response.requestedCustomAttributes))
                            }
                        }
                    }
                }
            }
            ?: callback.invoke(Result.failure(MIDDerivedIdentityException("Identity has not been created")))
    }

    /**
     * Fire-and-forget: success is ignored, and a failure only passes the request to
     * storeFailedLogEvent.
     */
    public fun logEvent(event: MIDLogEvent) {
        MIDCreateLogRequest(secureStorage.userId, event.description())
            .also { logRequest ->
                network.addLogEvent(logRequest) {
                    it.onFailure { storeFailedLogEvent(logRequest) }
                }
            }
    }

    private fun storeFailedLogEvent(logRequest: MIDCreateLogRequest) {
    }

    /**
     * Paging is delegated as is. The defaults ask for the first page of 30 records.
     */
    public fun getLogRecords(
        page: Int = 0, limit: Int = 30,
        callback: (Result<List<MIDLogRecord>>) -> Unit
    ) {
        network.getLogEventRecords(page, limit, callback)
    }

    /**
     * Returns a snapshot: updates build new lists, so later changes do not alter the list returned
     * here.
     */
    public fun loadOrganizationIdentityList(): List<MIDOrganizationExtendedInfo> {
        return currentOrganizationIdentityList.value
    }

    /**
     * Matches on the derived identity's organization pair; the first match wins.
     */
    public fun loadOrganizationIdentity(
        organizationName: String,
        subOrganizationName: String
    ): MIDOrganizationExtendedInfo? {
        return loadOrganizationIdentityList().firstOrNull {
            it.derivedIdentity.organizationName == organizationName
                    && it.derivedIdentity.subOrganizationName == subOrganizationName
        }
    }

    /**
     * Matches on identityString; the first match wins.
     */
    public fun loadOrganizationIdentity(organizationIdentity: String): MIDOrganizationExtendedInfo? {
        return loadOrganizationIdentityList().firstOrNull {
            it.identityString == organizationIdentity
        }
    }

    /**
     * Removes every entry with that identityString. Nothing changes when none match.
     */
    public fun removeOrganizationIdentity(identityString: String) {
        currentOrganizationIdentityList.update {
            it.filterNot { it.identityString == identityString }
        }
    }

    /**
     * Replaces any entry with the same organizationName and identityName and appends the new entry
     * at the end. For example, adding A/x to [A/x, B/y] gives [B/y, A/x(new)]. This key differs
     * from the one used by loadOrganizationIdentity, which compares the derived identity's
     * organization and sub-organization.
     */
    public fun addOrganizationIdentity(
        organizationName: String, derivedIdentity: MIDDerivedIdentity,
        organizationLogo: String?, identityName: String, identityString: String,
        additionalValues: Map<String, String>) {
        currentOrganizationIdentityList.update {
            it
                .filterNot {
                    it.organizationName == organizationName
                            && it.identityName == identityName
                }
                .plus(MIDOrganizationExtendedInfo(
                    organizationName, organizationLogo, identityName, identityString, additionalValues,
                    derivedIdentity
                ))
        }
    }

    /**
     * Reads the singleton rather than this instance. It throws when initialize has not created a
     * client yet.
     */
    @Throws(MIDGeneralException::class)
    public fun getOrganizationIdentityId(): String =
        selfInstance?.organizationName ?: throw MIDGeneralException("Organization is not set")

    @Throws(MIDGeneralException::class)
    public fun getSubOrganizationIdentityId(): String =
        selfInstance?.subOrganizationName ?: throw MIDGeneralException("Sub organization is not set")

    public fun getLicenseInfo(
        organizationName: String,
        subOrganizationName: String,
        callback: (Result<MIDLicenseInfo>) -> Unit
    ) {
        licensing.getOrganizationLicenseInfo(organizationName, subOrganizationName, callback)
    }



    /**
     * Launches on a new, unowned coroutine and returns at once, so the callback runs on a
     * background thread. The callback-style vault methods below follow the same pattern, and none
     * of them return a Job that could be cancelled.
     */
    public fun vaultStorageFileList(
        owner: OrganizationPair? = null,
        callback: (Result<List<VaultFileDescriptor>>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            this@MIDApiClient.vaultStorageFileList(callback, owner)
        }
    }

    /**
     * Suspending variant that returns the list directly and lets exceptions reach the caller.
     */
    public suspend fun asyncVaultStorageFileList(owner: OrganizationPair? = null): List<VaultFileDescriptor> {
        return vaultStorage.getVaultDescriptorList(owner)
    }

    public fun vaultStorageReadFile(
        owner: OrganizationPair,
        fileId: String,
        callback: (Result<ByteArray>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            try {
                // The descriptor is found by fileId among the owner's descriptors. A missing
                // descriptor and null content both end as FileNotFoundException.
                vaultStorage.getDescriptorList(owner).firstOrNull {it.fileId == fileId}
                    ?.let { vaultStorage.getFileContent(it)
                    } ?.let {
                        callback(Result.success(it))
                        } ?: callback(Result.failure(FileNotFoundException()))
            } catch (ex: Exception) {
                Log.e("VAULT", ex.message ?: "", ex)
                callback(Result.failure(ex))
            }
        }
    }

    public fun vaultStorageReadFile(
        descriptor: VaultFileDescriptor,
        callback: (Result<ByteArray>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            try {
                // Reads by descriptor directly, without checking it against any owner's list.
                vaultStorage.getFileContent(descriptor)?.let {
                    callback.invoke(Result.success(it))
                } ?: callback(Result.failure(FileNotFoundException()))
            } catch (ex: Exception) {
                Log.e("VAULT", ex.message ?: "", ex)
                callback(Result.failure(ex))
            }
        }
    }

    /**
     * Stores content for the descriptor; by default an existing file is overwritten and external
     * storage is used. Success means storeFile returned without throwing.
     */
    public fun vaultStorageWriteCustomFile(
        descriptor: VaultFileDescriptor, content: ByteArray,
        rewriteExisting: Boolean = true, useExternalStorage: Boolean = true,
        callback: (Result<Boolean>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            try {
                vaultStorage.storeFile(
                    content, descriptor, rewriteExisting, useExternalStorage)
                callback(Result.success(true))
            } catch (ex: Exception) {
                Log.e("VAULT", ex.message ?: "", ex)
                callback(Result.failure(ex))
            }
        }
    }

    /**
     * Unlike the read and write methods above, this method and the three that follow do not log
     * their failures.
     */
    public fun vaultStorageWipeData(
        descriptor: VaultFileDescriptor,
        callback: (Result<Boolean>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            try {
                vaultStorage.wipeFileData(descriptor)
                callback(Result.success(true))
            } catch (ex: Exception) {
                callback(Result.failure(ex))
            }
        }
    }

    public fun vaultStorageRemoveFile(
        descriptor: VaultFileDescriptor,
        callback: (Result<Boolean>) -> Unit
    ) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            try {
                vaultStorage.removeVaultFile(descriptor)
                callback(Result.success(true))
            } catch (ex: Exception) {
                callback(Result.failure(ex))
            }
        }
    }

    public fun vaultStorageRemoveAll(owner: OrganizationPair? = null,
                                     callback: (Result<Boolean>) -> Unit) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            try {
                // Removal is sequential. An exception stops the loop and reports failure, leaving
                // earlier files removed and later ones in place.
                vaultStorage.getVaultDescriptorList(owner).forEach {
                    vaultStorage.removeVaultFile(it)
                }
                callback(Result.success(true))
            } catch (ex: Exception) {
                callback(Result.failure(ex))
            }
        }
    }

    public fun vaultStorageAddToList(descriptor: VaultFileDescriptor,
                                     callback: (Result<Boolean>) -> Unit) {
        CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            try {
                // Stores an empty payload with rewriteExisting and useExternalStorage both false.
                vaultStorage.storeFile(ByteArray(0), descriptor, false, false)
                callback(Result.success(true))
            } catch (ex: Exception) {
                callback(Result.failure(ex))
            }
        }
    }

    /**
     * The transfer itself happens in downloadToVault on the IO dispatcher, and its outcome arrives
     * through the callback.
     */
    public fun vaultStorageDownload(
        descriptor: VaultFileDescriptor,
        wifiOnly: Boolean = true, useExternalStorage: Boolean = true,
        callback: (Result<Boolean>) -> Unit
    ) {
        val manager = contextProvider().getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        // The URL is built before launching, so a malformed sourceURL throws MalformedURLException
        // to the caller instead of reaching the callback.
        val url = URL(descriptor.sourceURL)
        CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
            downloadToVault(url, descriptor, useExternalStorage, callback)
        }
    }

    /**
     * Needs both a passport photo and SOD bytes. The SOD is taken from storage first. Otherwise it
     * is read from the root identity and cached for later calls. Both images are Base64-encoded
     * URL-safe and without line wraps.
     */
    internal suspend fun performDaonLivenessCheck(
        selfiePhoto: Bitmap,
        callback: (Result<MIDDaonLivenessResponse>) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // The passport photo comes from getElectronicPhoto, so the scanned photo is used when
            // no electronic one is stored. A missing SOD and a missing photo both end in the same
            // "No passport photo provided" failure.
            getElectronicPhoto()?.let { passportPhoto ->
                (secureStorage.sodFile ?: loadRootIdentity()?.passport?.chipData?.sod?.encoded?.also {
                    secureStorage.sodFile = it
                })
                    ?.let { sod ->
                        network.verifyDaonLiveness(sod,
                            passportPhoto.toBase64(Base64.URL_SAFE or Base64.NO_WRAP), selfiePhoto.toBase64(Base64.URL_SAFE or Base64.NO_WRAP), callback)
                    }
                    ?: callback.invoke(Result.failure(
                        MIDLivenessException.MIDLivenessGeneralException("No passport photo provided")))
            } ?: callback.invoke(Result.failure(
                MIDLivenessException.MIDLivenessGeneralException("No passport photo provided")))
        }
    }


    /**
     * Holds the single client. Nothing in this class sets it back to null, so once created it
     * lasts for the process.
     */
    public companion object {
        @Volatile
        internal var selfInstance: MIDApiClient? = null

        /**
         * Throws MIDClientNotInitializedException until initialize has created the client.
         */
        @JvmStatic
        public fun getInstance(): MIDApiClient {
            return selfInstance ?: throw MIDClientNotInitializedException()
        }

        /**
         * userId is ignored.
         */
        @Deprecated("Use `initialize` without `userId` field", ReplaceWith("initialize"))
        public fun initialize(
            context: Context, userId: String, userConsentAccepted: Boolean = false,
            organizationName: String, subOrganizationName: String, password: String,
            callback: (Result<Boolean>) -> Unit) {
            initialize(context, userConsentAccepted, organizationName, subOrganizationName, password, callback)
        }

        /**
         * Checks run in order, and the first one that fails answers. An existing client answers
         * success, and the new organization, password and context are ignored. Then come a rooted
         * device, no connectivity and missing consent.
         */
        public fun initialize(
            context: Context, userConsentAccepted: Boolean = false,
            organizationName: String, subOrganizationName: String, password: String,
            callback: (Result<Boolean>) -> Unit) {
            if (selfInstance != null) {
                callback.invoke(Result.success(true))
                return
            } else if (context.isDeviceRooted()) {
                callback.invoke(Result.failure(MIDDeviceIsRootedException()))
                return
            } else if (!context.isConnected()) {
                callback.invoke(Result.failure(MIDNoInternetException()))
                return
            } else if (!userConsentAccepted) {
                callback.invoke(Result.failure(MIDNeedAcceptUserConsent()))
                return
            } else {
                try {
                    // selfInstance is assigned only after the also block returns, so getInstance
                    // still throws while that block runs. The context given here stays reachable
                    // through contextProvider for the client's whole life.
                    selfInstance = MIDApiClient(organizationName, subOrganizationName, { context }, password)
                        .also {
                            // Blocks the calling thread until loadIdentityAndOrganizations
                            // finishes.
                            runBlocking {
                                it.loadIdentityAndOrganizations()
                            }
                            // The callback's answer comes from the root certificate check. The
                            // client is stored even when that check fails, and later initialize
                            // calls then report success.
                            it.licensing.checkRootCertificate(callback)
                            // Collection runs in its own scope with a plain Job that nothing in
                            // this class cancels.
                            CoroutineScope(Dispatchers.Default + Job()).launch {
                                it.collectOrganizationIdentities()
                            }
                        }
                } catch (ex: Exception) {
                    // Errors are wrapped in MIDGeneralException with the original message. An
                    // exception during construction or inside the also block leaves selfInstance
                    // unset.
                    callback.invoke(Result.failure(MIDGeneralException(ex.message ?: "Unknown error")))
                }
            }
        }
    }
}
