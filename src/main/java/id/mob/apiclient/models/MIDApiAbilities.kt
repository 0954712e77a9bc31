package id.mob.apiclient.models

/**
 * Abilities a licence can grant. The licence server's abilities list holds these names, so a
 * constant matches an entry of that list by its name.
 */
enum class MIDApiAbilities {
    IDENTITY_PRIVATE_CREATE,
    IDENTITY_PRIVATE_VERIFY,
    IDENTITY_DERIVED_CREATE,
    FACE_RECOGNITION,
    OPTICAL_CHECK,
}
