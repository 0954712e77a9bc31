/*
 * General-purpose subtype of the sealed base, carrying a caller-supplied message.
 */
package id.mob.apiclient.models.exceptions

class MIDGeneralException(message: String) : MIDException(message)
