/*
 * Groups five liveness failures under one sealed parent, so callers can catch them together or
 * tell them apart.
 */
package id.mob.apiclient.models.exceptions

/**
 * Because this parent is sealed, a when over it can be exhaustive, and each subtype passes its
 * message through unchanged.
 */
sealed class MIDLivenessException(message: String) : MIDException(message) {
    class MIDLivenessGeneralException(message: String) : MIDLivenessException(message)
    class MIDLivenessNoSelfieException(message: String) : MIDLivenessException(message)
    class MIDLivenessInvalidConfigurationException(message: String) : MIDLivenessException(message)
    class MIDLivenessLicenseException(message: String) : MIDLivenessException(message)
    class MIDLivenessVerificationException(message: String) : MIDLivenessException(message)
}
