package id.mob.apiclient

import id.mob.apiclient.models.MIDApiAbilities
import id.mob.apiclient.models.exceptions.MIDLicenseException
import id.mob.apiclient.models.exceptions.MIDNoInternetException
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @Test
    fun offlineStartIsRefused() {
        TestHost.restart()
        val app = TestHost.device(online = false)
        val result = TestHost.await<Boolean> { MIDApiClient.initialize(app, true, "org", "sub", "password", it) }
        assertTrue(result.exceptionOrNull() is MIDNoInternetException)
    }

    @Test
    fun startReportsTheRefusalAndKeepsTheClient() {
        TestHost.restart()
        val app = TestHost.device()
        val result = TestHost.await<Boolean> { MIDApiClient.initialize(app, true, "bank", "branch", "password", it) }
        assertTrue(result.exceptionOrNull() is MIDLicenseException)
        assertTrue(result.exceptionOrNull()!!.message!!.contains("licence is refused"))
        val client = MIDApiClient.getInstance()
        assertEquals("bank", client.getOrganizationIdentityId())
        assertEquals("branch", client.getSubOrganizationIdentityId())
    }

    @Test
    fun noAbilityIsGrantedAndLicenceCallsFail() {
        val client = TestHost.client()
        MIDApiAbilities.entries.forEach { assertFalse(client.checkAbilityAvailable(it)) }
        assertTrue(client.getAbilities().isEmpty())
        assertTrue(TestHost.await { client.getLicenseInfo("bank", "branch", it) }.exceptionOrNull() is MIDLicenseException)
        assertTrue(TestHost.await { client.getRequestedPassportAttributesFieldsFromLicense("bank", "branch", it) }.isFailure)
        assertTrue(TestHost.await { client.getOrganizationCustomFields("bank", "branch", it) }.isFailure)
    }

    companion object {
        private lateinit var server: ServerStandIn.Launched

        @BeforeClass @JvmStatic
        fun startServer() {
            server = ServerStandIn.launch()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }
}
