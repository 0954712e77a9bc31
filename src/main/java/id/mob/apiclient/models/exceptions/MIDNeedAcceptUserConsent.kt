/*
 * Fixed-message error stating that the privacy and data-usage consent must be accepted.
 */
package id.mob.apiclient.models.exceptions

class MIDNeedAcceptUserConsent : MIDException("User should accept the user consent about privacy and data usage")
