/*
 * Derived-identity subtype of the sealed base, carrying the caller's message.
 */
package id.mob.apiclient.models.exceptions

class MIDDerivedIdentityException(message: String) : MIDException(message)
