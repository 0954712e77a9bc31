package id.mob.apiclient.models

/**
 * A custom field that an organization's licence asks for; value may be absent.
 */
data class MIDCustomField(
    val fid: String,
    val type: String,
    val title: String,
    val value: String?
)
