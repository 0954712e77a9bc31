// Stand-in for the product's gateway server (gateway.api.identity.example:10900, api/v1/), which
// can't be had here: the endpoints MIDNetwork calls through BaseClient and OrganizationClient,
// licenses/* aside (ServerStandIn refuses those). Every answer is worked out from the request:
// images are compared, identities are signed with a key this stand-in makes when it starts and are
// checked against it, the organization is the one named in the client certificate, chip files are
// parsed with jmrtd, and log records are kept in memory per user id. A refusal is an HTTP error
// whose body is a MIDError ({"errorMessage", "exceptionType"}).
package standin

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsExchange
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.naming.ldap.LdapName
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.bouncycastle.asn1.ASN1Primitive
import org.bouncycastle.asn1.ASN1TaggedObject
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.jmrtd.lds.LDSFileUtil
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File

class GatewayStandIn : ServerStandIn() {
    private val gson = Gson()
    private val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val publicKey = b64(key.public.encoded)
    private val attributes = ConcurrentHashMap<String, JsonObject>()
    private val history = ConcurrentHashMap<String, MutableList<Map<String, String>>>()

    init {
        serve("face/compare", ::compareFaces)
        serve("face-check/create/user", ::checkFace)
        serve("data/signature/create", ::createIdentity)
        serve("data/signature/verify") { _, body -> verification(json(body), "root", null) }
        serve("bank/signature/create", ::createDerivedIdentity)
        serve("bank/signature/verify") { ex, body -> verification(json(body), "derived", organization(ex)) }
        serve("get/identity/data/", ::identityData)
        serve("data/groups/verify", ::verifyDataGroups)
        serve("native/combined", ::combinedCheck)
        serve("history/add", ::addRecord)
        serve("history/list", ::listRecords)
    }

    private class Refusal(val status: Int, val type: String, message: String) : Exception(message)

    private fun refuse(status: Int, type: String, message: String): Nothing = throw Refusal(status, type, message)

    /** A handler's answer goes out as JSON (null: an empty 200); a refusal or a bad request as a MIDError. */
    private fun serve(path: String, handler: (HttpsExchange, ByteArray) -> Any?) {
        gateway.createContext("/api/v1/$path") { exchange ->
            val (status, json) = try {
                200 to (handler(exchange as HttpsExchange, exchange.requestBody.readBytes())?.let(gson::toJson) ?: "")
            } catch (e: Exception) {
                val refusal = e as? Refusal ?: Refusal(400, "BAD_REQUEST", "${e.javaClass.simpleName}: ${e.message}")
                refusal.status to gson.toJson(mapOf("errorMessage" to refusal.message, "exceptionType" to refusal.type))
            }
            respond(exchange, status, json)
        }
    }

    private fun compareFaces(exchange: HttpsExchange, body: ByteArray): Any {
        val parts = parts(exchange, body)
        val reference = parts["reference"] ?: refuse(400, "BAD_REQUEST", "No reference image")
        val faces = parts.filterKeys { it.startsWith("current") }.map { (id, image) ->
            val similarity = similarity(reference, image)
            mapOf("dist" to (100 - similarity) / 100.0, "id" to id, "result" to (similarity >= MATCH), "similarityPercentage" to similarity)
        }
        if (faces.isEmpty()) refuse(400, "BAD_REQUEST", "No current image")
        return mapOf("count" to faces.size, "global" to faces.all { it["result"] == true }, "faces" to faces)
    }

    /** Liveness: the selfie against the chip photo, for a document whose SOD parses. */
    private fun checkFace(exchange: HttpsExchange, body: ByteArray): Any {
        val request = json(body)
        SODFile(bytes(request["sodFile"]).inputStream())
        fun image(name: String) = unb64(request[name].asJsonObject["data"].asJsonObject["value"].asString)
        val similarity = similarity(image("photoFromNFC"), image("livenessSelfie"))
        val status = similarity >= MATCH
        return mapOf("status" to status, "message" to "The selfie ${if (status) "matches" else "does not match"} the chip photo ($similarity%)")
    }

    /** The root identity of a chip-read MIDDocument whose data groups match its SOD. */
    private fun createIdentity(exchange: HttpsExchange, body: ByteArray): Any {
        val chip = json(body)["chipData"].asJsonObject
        val sodBytes = bytes(chip["sod"])
        val sod = SODFile(sodBytes.inputStream())
        val hashesValid = sod.dataGroupHashes.all { (number, hash) ->
            chip["dg$number"]?.let { MessageDigest.getInstance(sod.digestAlgorithm).digest(bytes(it)).contentEquals(hash) } ?: (number > 2)
        }
        if (!hashesValid) refuse(422, "DOCUMENT_NOT_VALID", "The data groups do not match the SOD")
        val auth = chip["authData"].asJsonObject
        val verification = mutableMapOf(
            "sodSignatureValid" to runCatching { signatureValid(sodBytes, sod.docSigningCertificate) }.getOrDefault(false),
            "dataGroupsHashesValid" to true,
            "documentSignerValid" to runCatching { sod.docSigningCertificate.checkValidity() }.isSuccess,
            "countrySignerValid" to false // no country signing certificate is known here
        )
        mapOf("aa" to "AA", "bac" to "BAC", "ca" to "EAC", "eac" to "EAC").forEach { (name, flag) ->
            verification["${name}Supported"] = auth["is${flag}Supported"]?.asBoolean == true
            verification["${name}Passed"] = auth["is${flag}Passed"]?.asBoolean == true
        }
        val document = DG1File(bytes(chip["dg1"]).inputStream()).mrzInfo.documentNumber
        val identity = sign(mapOf("kind" to "root", "document" to document, "sod" to sha(sodBytes), "user" to exchange.requestHeaders.getFirst("mobid-user-id")))
        return mapOf("identity" to identity, "verifySignatureResponse" to signature(identity, sodBytes), "passportVerificationData" to verification)
    }

    /** An identity derived from a valid root identity for the organization of the client certificate. */
    private fun createDerivedIdentity(exchange: HttpsExchange, body: ByteArray): Any {
        val request = json(body)
        val (organization, subOrganization) = organization(exchange)
        val sod = bytes(request["sodFile"])
        val core = request["coreIdentity"].asString
        rejection(core, b64(sod), publicKey, "root")?.let { refuse(403, "IDENTITY_NOT_VALID", it) }
        val identity = sign(mapOf("kind" to "derived", "root" to sha(core.toByteArray()), "sod" to sha(sod),
            "org" to organization, "sub" to subOrganization, "encoded" to sha(request["encoded"].asString.toByteArray())))
        attributes[identity] = JsonObject().apply {
            add("requestedPassportAttributes", request["passportFields"])
            add("requestedCustomAttributes", request["customFields"])
        }
        val licenseInfo = mapOf("orgTitle" to organization, "subOrgTitle" to subOrganization,
            "trustedHost" to "gateway.api.identity.example", "trustedId" to peer(exchange).serialNumber.toString(16))
        return mapOf("identity" to identity, "licenseInfo" to licenseInfo, "verifySignatureResponse" to signature(identity, sod))
    }

    private fun identityData(exchange: HttpsExchange, body: ByteArray): Any {
        val id = exchange.requestURI.path.substringAfterLast('/')
        val owner = payload(id)?.let { it["org"].asString to it["sub"].asString }
        return attributes[id]?.takeIf { owner == organization(exchange) } ?: refuse(404, "IDENTITY_NOT_FOUND", "No identity $id for this organization")
    }

    /** Verifies a signed identity; a derived one must belong to the caller's organization and carry the data it was made with. */
    private fun verification(request: JsonObject, kind: String, organization: Pair<String, String>?): Any {
        val identity = request["identity"].asString
        val reason = rejection(identity, request["sodFile"].asString, request["publicKey"].asString, kind) ?: organization?.let {
            val payload = payload(identity)!!
            when {
                it != payload["org"].asString to payload["sub"].asString -> "The identity belongs to another organization"
                payload["encoded"].asString != sha((request["encoded"]?.asString ?: "").toByteArray()) -> "The encoded data differ from the identity's"
                else -> null
            }
        }
        return mapOf("verified" to (reason == null), "additional" to (reason ?: organization?.let { "${it.first}/${it.second}" }))
    }

    /** Why an identity is not one this stand-in signed as [kind] for that SOD and key, or null when it is. */
    private fun rejection(identity: String, sodFile: String, key: String, kind: String): String? {
        val payload = payload(identity) ?: return "The identity signature is not valid"
        return when {
            key != publicKey -> "The public key is not this server's"
            payload["kind"].asString != kind -> "The identity is not a $kind identity"
            payload["sod"].asString != sha(unb64(sodFile)) -> "The identity was not made for this SOD"
            else -> null
        }
    }

    private fun verifyDataGroups(exchange: HttpsExchange, body: ByteArray): Any? {
        val parts = parts(exchange, body)
        val groups = parts.filterKeys { it.startsWith("dataGroup") }.mapValues { (name, bytes) ->
            LDSFileUtil.getLDSFile(LDSFileUtil.lookupFIDByDataGroupNumber(name.removePrefix("dataGroup").toInt()), bytes.inputStream())
        }
        val dg1 = groups["dataGroup1"] as? DG1File ?: refuse(400, "BAD_REQUEST", "No DG1")
        if (groups["dataGroup2"] !is DG2File) refuse(400, "BAD_REQUEST", "No DG2")
        val documentId = parts["documentId"]?.let { String(it) }
        if (dg1.mrzInfo.documentNumber != documentId) refuse(422, "DOCUMENT_NOT_VALID", "DG1 does not hold document $documentId")
        return null
    }

    private fun combinedCheck(exchange: HttpsExchange, body: ByteArray): Any? {
        val parts = parts(exchange, body)
        val type = parts["document-type"]?.let { String(it) }
        if (type != "P" && type != "ID") refuse(400, "BAD_REQUEST", "Unknown document type $type")
        image(parts["passport-photo"] ?: refuse(400, "BAD_REQUEST", "No passport photo"))
        return null
    }

    private fun addRecord(exchange: HttpsExchange, body: ByteArray): Any? {
        val request = json(body)
        val userId = request["userId"]?.asString ?: refuse(400, "BAD_REQUEST", "No userId")
        val (organization, subOrganization) = organization(exchange)
        history.computeIfAbsent(userId) { CopyOnWriteArrayList() } += mapOf("id" to UUID.randomUUID().toString(), "userId" to userId,
            "operationType" to request["operationType"].asString, "dateTime" to TIME.format(Instant.now()),
            "organizationId" to organization, "subOrganizationId" to subOrganization)
        return null
    }

    private fun listRecords(exchange: HttpsExchange, body: ByteArray): Any {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val page = query["page"]?.toIntOrNull()?.takeIf { it >= 0 } ?: refuse(400, "BAD_REQUEST", "Bad page")
        val size = query["size"]?.toIntOrNull()?.takeIf { it > 0 } ?: refuse(400, "BAD_REQUEST", "Bad size")
        val records = history[query["userId"]].orEmpty()
        return mapOf("content" to records.drop(page * size).take(size), "last" to ((page + 1) * size >= records.size))
    }

    /** A compact signed token: Base64url(payload JSON) "." Base64url(signature). */
    private fun sign(payload: Map<String, String?>): String {
        val data = gson.toJson(payload).toByteArray()
        val signature = Signature.getInstance(ALGORITHM).run { initSign(key.private); update(data); sign() }
        return "${URL64.encodeToString(data)}.${URL64.encodeToString(signature)}"
    }

    private fun payload(token: String): JsonObject? = runCatching {
        val (data, signature) = token.split('.').map { Base64.getUrlDecoder().decode(it) }
        val valid = Signature.getInstance(ALGORITHM).run { initVerify(key.public); update(data); verify(signature) }
        if (valid) json(data) else null
    }.getOrNull()

    private fun signature(identity: String, sod: ByteArray) =
        mapOf("sodFile" to b64(sod), "identitySignature" to identity.substringAfter('.'), "publicKey" to publicKey)

    /** The SOD's CMS signature checked with its document signer certificate (the SOD is tag 0x77 around a ContentInfo). */
    private fun signatureValid(sod: ByteArray, signer: X509Certificate): Boolean {
        val content = (ASN1Primitive.fromByteArray(sod) as ASN1TaggedObject).baseObject
        val signed = CMSSignedData(ContentInfo.getInstance(content))
        return signed.signerInfos.signers.all { it.verify(JcaSimpleSignerInfoVerifierBuilder().build(signer)) }
    }

    private fun peer(exchange: HttpsExchange) = exchange.sslSession.peerCertificates[0] as X509Certificate

    /** Organization (O) and sub-organization (OU) named in the client certificate. */
    private fun organization(exchange: HttpsExchange): Pair<String, String> {
        val names = LdapName(peer(exchange).subjectX500Principal.name).rdns
        fun value(type: String) = names.firstOrNull { it.type.equals(type, true) }?.value?.toString()
            ?: refuse(403, "CERTIFICATE_NOT_VALID", "The client certificate names no $type")
        return value("O") to value("OU")
    }

    /** multipart/form-data parts by name. */
    private fun parts(exchange: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        return String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val headEnd = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val name = Regex("name=\"([^\"]*)\"").find(part.substring(0, headEnd))?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(headEnd + 4, part.length - 2).toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    private fun image(bytes: ByteArray): BufferedImage =
        ImageIO.read(bytes.inputStream()) ?: refuse(400, "BAD_IMAGE", "The image does not decode")

    /** Correlation of the two images' grey levels on a GRID x GRID raster, as a percentage (negative as 0). */
    private fun similarity(first: ByteArray, second: ByteArray): Int {
        val (a, b) = listOf(first, second).map { grey(image(it)) }
        val (meanA, meanB) = a.average() to b.average()
        val covariance = a.indices.sumOf { (a[it] - meanA) * (b[it] - meanB) }
        val spread = sqrt(a.sumOf { (it - meanA) * (it - meanA) } * b.sumOf { (it - meanB) * (it - meanB) })
        return if (spread == 0.0) 0 else (100 * covariance / spread).roundToInt().coerceAtLeast(0)
    }

    private fun grey(image: BufferedImage): DoubleArray {
        val small = BufferedImage(GRID, GRID, BufferedImage.TYPE_BYTE_GRAY)
        small.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(image, 0, 0, GRID, GRID, null)
            dispose()
        }
        return DoubleArray(GRID * GRID) { small.raster.getSample(it % GRID, it / GRID, 0).toDouble() }
    }

    private fun json(body: ByteArray): JsonObject = JsonParser.parseString(String(body)).asJsonObject

    /** A byte[] as the library's Gson writes it: an array of signed numbers. */
    private fun bytes(element: JsonElement): ByteArray = element.asJsonArray.let { array -> ByteArray(array.size()) { array[it].asByte } }

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /** Base64 in either alphabet, wrapped or not. */
    private fun unb64(text: String) = Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/'))

    private fun sha(bytes: ByteArray) = b64(MessageDigest.getInstance("SHA-256").digest(bytes))

    private companion object {
        const val MATCH = 80
        const val GRID = 32
        const val ALGORITHM = "SHA256withECDSA"
        val URL64: Base64.Encoder = Base64.getUrlEncoder().withoutPadding()
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    }
}
