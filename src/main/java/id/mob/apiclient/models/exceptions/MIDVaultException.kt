/*
 * Vault subtype of the sealed base, carrying a caller-supplied message.
 */
package id.mob.apiclient.models.exceptions

class MIDVaultException(message: String) : MIDException(message)
