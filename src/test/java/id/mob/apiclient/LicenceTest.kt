/*
 * Checks how initialize and the licence calls fail: with no network, and when the licence server
 * refuses. No MIDApiAbilities entry is granted, so ability checks are false and the licence
 * lookups fail. A refused start still keeps a client that holds the given organization and
 * sub-organization.
 */
package id.mob.apiclient

import id.mob.apiclient.models.MIDApiAbilities
import id.mob.apiclient.models.exceptions.MIDLicenseException
import id.mob.apiclient.models.exceptions.MIDNoInternetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @Before
    fun servers() = TestHost.servers()

    @Test
    fun offlineStartIsRefused() {
        TestHost.restart()
        // The device reports no connection, so initialize fails with MIDNoInternetException.
        val app = TestHost.device(online = false)
        val result = TestHost.await<Boolean> { MIDApiClient.initialize(app, true, "org", "sub", "password", it) }
        assertTrue(result.exceptionOrNull() is MIDNoInternetException)
    }

    @Test
    fun startReportsTheRefusalAndKeepsTheClient() {
        TestHost.restart()
        val app = TestHost.device()
        val result = TestHost.await<Boolean> { MIDApiClient.initialize(app, true, "bank", "branch", "password", it) }
        // The refusal reaches the callback as a MIDLicenseException whose message says the licence
        // is refused.
        assertTrue(result.exceptionOrNull() is MIDLicenseException)
        assertTrue(result.exceptionOrNull()!!.message!!.contains("licence is refused"))
        // Even though the start was refused, getInstance returns the client made during
        // initialize.
        val client = MIDApiClient.getInstance()
        assertEquals("bank", client.getOrganizationIdentityId())
        assertEquals("branch", client.getSubOrganizationIdentityId())
    }

    @Test
    fun noAbilityIsGrantedAndLicenceCallsFail() {
        val client = TestHost.client()
        // Every ability is checked one by one, and none is available.
        MIDApiAbilities.entries.forEach { assertFalse(client.checkAbilityAvailable(it)) }
        assertTrue(client.getAbilities().isEmpty())
        assertTrue(TestHost.await { client.getLicenseInfo("bank", "branch", it) }.exceptionOrNull() is MIDLicenseException)
        // These two lookups are only checked for failure, of any exception type.
        assertTrue(TestHost.await { client.getRequestedPassportAttributesFieldsFromLicense("bank", "branch", it) }.isFailure)
        assertTrue(TestHost.await { client.getOrganizationCustomFields("bank", "branch", it) }.isFailure)
    }
}
