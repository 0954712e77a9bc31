/*
 * Tests root and organization identities against the gateway servers, skipping the licence checks
 * by calling GatewayData and MIDNetwork directly where the client would refuse. The root identity
 * is created through GatewayData, loaded back from secure storage and verified, both as it is and
 * with one character of it changed. The organization test keeps a keystore under the
 * organization's alias, asks the server for a derived identity and registers it with
 * addOrganizationIdentity. It then checks both verifyDerivedIdentity forms and getCustomAttributes
 * against it.
 */
package id.mob.apiclient

import id.mob.apiclient.GatewayData.ORG
import id.mob.apiclient.GatewayData.SUB
import id.mob.apiclient.TestHost.await
import id.mob.apiclient.models.MIDDerivedIdentity
import id.mob.apiclient.models.MIDIdentity
import id.mob.apiclient.models.documentdata.AttributeType
import id.mob.apiclient.models.documentdata.MIDPassportVerification
import id.mob.apiclient.models.documentdata.MIDRequestedCustomAttribute
import id.mob.apiclient.models.documentdata.MIDRequestedPassportAttribute
import id.mob.apiclient.models.exceptions.MIDDerivedIdentityException
import id.mob.apiclient.models.exceptions.MIDIdentityException
import id.mob.apiclient.models.exceptions.MIDLicenseException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Root and organization identities, from just behind their licence checks, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class IdentityJobsTest {
    @Before
    fun servers() = TestHost.servers()

    @Test
    fun rootIdentityIsSignedKeptAndVerified() {
        val client = GatewayData.client()
        // No root identity has been stored yet, so verifying the stored one fails with an identity
        // exception.
        assertTrue(await { client.verifyRootIdentity(it) }.exceptionOrNull() is MIDIdentityException)
        val refused = await<MIDIdentity> { runBlocking { client.createRootIdentity(it) } }.exceptionOrNull()
        // The licence grants no ability, so the client's own create call stops at its licence
        // check.
        assertTrue(refused is MIDLicenseException)

        val document = GatewayData.chipDocument(GatewayData.face())
        val created = GatewayData.createRootIdentity(client, document)
        assertTrue(created.identityCreateResponse.passportVerificationData.dataGroupsHashesValid)
        // Reads back the JSON that GatewayData.createRootIdentity stored.
        val loaded = runBlocking { client.loadRootIdentity() }!!
        assertEquals(created.identityCreateResponse, loaded.identityCreateResponse)
        // The stored passport carries the chip MRZ that was copied into its OCR data before it was
        // sent.
        assertEquals(document.chipData.dg1.mrzInfo, loaded.passport.ocrData.mrz)
        assertTrue(await { client.verifyRootIdentity(loaded, it) }.getOrThrow())
        assertTrue(await { client.verifyRootIdentity(it) }.getOrThrow())

        val response = loaded.identityCreateResponse
        // Changing the first character ('A' to 'B', anything else to 'A') makes the identity
        // differ in exactly one place; verification then answers false instead of failing.
        val tampered = MIDIdentity(loaded.passport, response.copy(identity = response.identity.replaceFirstChar { if (it == 'A') 'B' else 'A' }))
        assertFalse(await { client.verifyRootIdentity(tampered, it) }.getOrThrow())
    }

    @Test
    fun organizationIdentityIsDerivedVerifiedAndKeepsItsAttributes() {
        val client = GatewayData.client()
        // No root identity exists yet, so creating an organization identity fails with an identity
        // exception.
        val none = await { runBlocking { client.createOrganizationIdentity(ORG, SUB, emptyList(), emptyList(), "app-data", it) } }
        assertTrue(none.exceptionOrNull() is MIDIdentityException)
        val root = GatewayData.createRootIdentity(client, GatewayData.chipDocument(GatewayData.face()))
        val alias = client.licensing.getOrganizationAlias(ORG, SUB)
        // The organization's keystore is kept under the alias the licensing derives from ORG and
        // SUB, where the client looks for it.
        GatewayData.keepClientKeystore(client, alias, ORG, SUB)
        val passportFields = listOf(MIDRequestedPassportAttribute("documentNumber", "L898902C3"))
        val customFields = listOf(MIDRequestedCustomAttribute("account", AttributeType.NUMBER, "Account", "42"))

        // The root identity verifies and the organization's certificate is kept: the organization's abilities (refused) stop it.
        val refused = await { runBlocking { client.createOrganizationIdentity(ORG, SUB, passportFields, customFields, "app-data", it) } }
        assertTrue(refused.exceptionOrNull() is MIDLicenseException)

        // Behind the IDENTITY_DERIVED_CREATE check, as createOrganizationIdentity goes on.
        val auth = root.passport.chipData.authData
        // The verification flags come from the chip document's auth data, and the first four are
        // fixed to true.
        val verification = MIDPassportVerification(true, true, true, true, auth.isAASupported, auth.isAAPassed,
            auth.isBACSupported, auth.isBACPassed, auth.isAASupported, auth.isAAPassed, auth.isEACSupported, auth.isEACPassed)
        val response = await {
            // The root identity and the encoded SOD are sent with the app data and the requested
            // fields.
            GatewayData.network(client).createDerivedIdentity(root.identityCreateResponse.identity, root.passport.chipData.sod.encoded,
                "app-data", alias, verification, passportFields, customFields, it)
        }.getOrThrow()
        assertEquals(ORG, response.licenseInfo.orgTitle)
        val derived = MIDDerivedIdentity(client.secureStorage.userId, ORG, SUB, response.identity, response.licenseInfo, response.signatureVerificationData)
        // Registers the derived identity with the client, so the verify and attribute calls below
        // can find it by its identity string.
        client.addOrganizationIdentity(ORG, derived, null, SUB, derived.identity, emptyMap())

        // Asked for a String, verification answers "org/sub"; asked for a Boolean, it answers
        // true. Either the object or its identity string is accepted.
        assertEquals("$ORG/$SUB", await<String?> { client.verifyDerivedIdentity(derived, "app-data", it) }.getOrThrow())
        assertEquals("$ORG/$SUB", await<String?> { client.verifyDerivedIdentity(derived.identity, "app-data", it) }.getOrThrow())
        assertTrue(await<Boolean> { client.verifyDerivedIdentity(derived, "app-data", it) }.getOrThrow())
        assertTrue(await<Boolean> { client.verifyDerivedIdentity(derived.identity, "app-data", it) }.getOrThrow())
        // App data other than the data sent at creation fails with "encoded data differ".
        val otherData = await<Boolean> { client.verifyDerivedIdentity(derived, "other-data", it) }.exceptionOrNull()
        assertTrue(otherData is MIDDerivedIdentityException && otherData.message!!.contains("encoded data differ"))
        assertTrue(await<String?> { client.verifyDerivedIdentity("unknown", "app-data", it) }.exceptionOrNull() is MIDDerivedIdentityException)

        // The custom attributes come back equal to those sent at creation; an unknown identity
        // fails.
        assertEquals(customFields, await { client.getCustomAttributes(derived.identity, it) }.getOrThrow())
        assertTrue(await { client.getCustomAttributes("unknown", it) }.exceptionOrNull() is MIDDerivedIdentityException)
    }
}
