/*
 * Lists the loggable operations and maps each one to a string identical to its constant name.
 */
package id.mob.apiclient.models

enum class MIDLogEvent {
    LOGIN,
    LOGOUT,
    IDENTITY_CREATE,
    IDENTITY_VALIDATE,
    IDENTITY_DERIVED_CREATE,
    IDENTITY_DERIVED_VALIDATE,
}

/**
 * The when covers every constant without an else branch, so a new constant will not compile until
 * it gets a string here.
 */
fun MIDLogEvent.description(): String = when (this) {
    MIDLogEvent.LOGIN -> "LOGIN"
    MIDLogEvent.LOGOUT -> "LOGOUT"
    MIDLogEvent.IDENTITY_CREATE -> "IDENTITY_CREATE"
    MIDLogEvent.IDENTITY_VALIDATE -> "IDENTITY_VALIDATE"
    MIDLogEvent.IDENTITY_DERIVED_CREATE -> "IDENTITY_DERIVED_CREATE"
    MIDLogEvent.IDENTITY_DERIVED_VALIDATE -> "IDENTITY_DERIVED_VALIDATE"
}
