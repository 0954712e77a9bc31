/*
 * Checks that initializing without user consent fails with MIDNeedAcceptUserConsent and leaves no
 * client instance.
 */
package id.mob.apiclient

import id.mob.apiclient.models.exceptions.MIDClientNotInitializedException
import id.mob.apiclient.models.exceptions.MIDNeedAcceptUserConsent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    @Test
    fun withoutConsentNoClientIsMade() {
        TestHost.restart()
        val app = TestHost.device()
        val result = TestHost.await<Boolean> {
            // The second argument, false, is the consent the user has not given.
            MIDApiClient.initialize(app, false, "org", "sub", "password", it)
        }
        assertTrue(result.exceptionOrNull() is MIDNeedAcceptUserConsent)
        // getInstance throws because initialize created no client.
        assertTrue(runCatching { MIDApiClient.getInstance() }.exceptionOrNull() is MIDClientNotInitializedException)
    }
}
