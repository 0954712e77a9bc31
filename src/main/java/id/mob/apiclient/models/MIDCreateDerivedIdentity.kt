package id.mob.apiclient.models

/**
 * Result of creating an organization identity; additional is the server's optional payload.
 */
data class MIDCreateDerivedIdentity(
    val derivedIdentity: MIDDerivedIdentity,
    val additional: String?
)
