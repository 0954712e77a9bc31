/*
 * Identity subtype of the sealed base; the message comes from the caller.
 */
package id.mob.apiclient.models.exceptions

class MIDIdentityException(message: String) : MIDException(message)
