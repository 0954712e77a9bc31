/*
 * Restores the organization identity list from secure storage once a root identity loads, and
 * wipes data when none does. It parses the JSON that collectOrganizationIdentities stores.
 */
package id.mob.apiclient

import com.google.gson.reflect.TypeToken
import id.mob.apiclient.models.MIDOrganizationExtendedInfo
import kotlinx.coroutines.flow.update

internal suspend fun MIDApiClient.loadIdentityAndOrganizations() {
    loadRootIdentity().also { rootIdentity ->
        if (rootIdentity != null) {
            currentOrganizationIdentityList.update {
                // Missing, malformed or null-parsed JSON all fall back to an empty list instead of
                // throwing.
                runCatching {
                    secureStorage.organizationIdentityList?.let { jsonList ->
                        gson.fromJson<List<MIDOrganizationExtendedInfo>?>(
                            jsonList,
                            object : TypeToken<List<MIDOrganizationExtendedInfo>?>() {}.type
                        )
                    }
                }.getOrNull() ?: emptyList()
            }
        } else {
            wipeData()
        }
    }
}
