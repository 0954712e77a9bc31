/*
 * Parcelable pair of organization and sub-organization ids that prints both joined by '#'.
 */
package id.mob.apiclient.vault

import android.os.Parcelable
import androidx.annotation.Size
import kotlinx.parcelize.Parcelize

@Parcelize
data class OrganizationPair(
    @Size(min = 1) val organizationId: String,
    val subOrganizationId: String
) : Parcelable {

    override fun toString(): String {
        // For example, "org" and "sub" give "org#sub".
        return "$organizationId#$subOrganizationId"
    }
}
