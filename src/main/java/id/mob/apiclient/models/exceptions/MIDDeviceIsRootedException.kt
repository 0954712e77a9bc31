/*
 * Fixed-message error whose message warns that the device is rooted.
 */
package id.mob.apiclient.models.exceptions

class MIDDeviceIsRootedException : MIDException("Device is rooted! Privacy can be in danger!")
