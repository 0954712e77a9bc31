/*
 * Writes the organization identity list to secure storage as JSON whenever the flow emits it.
 */
package id.mob.apiclient

import kotlinx.coroutines.flow.collectLatest

internal suspend fun MIDApiClient.collectOrganizationIdentities() {
    currentOrganizationIdentityList.collectLatest {
        secureStorage.organizationIdentityList = gson.toJson(it)
    }
}
