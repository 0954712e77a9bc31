/*
 * Fixed-message error saying that an Internet connection is required.
 */
package id.mob.apiclient.models.exceptions

class MIDNoInternetException : MIDException("To work with the application, you need to connect to the Internet")
