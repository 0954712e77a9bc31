/*
 * Fixed-message error for using the client before it is initialized.
 */
package id.mob.apiclient.models.exceptions

class MIDClientNotInitializedException : MIDException("MobID client is not initialized")
