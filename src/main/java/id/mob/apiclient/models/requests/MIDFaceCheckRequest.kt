/*
 * Two image strings for a face check, serialized under their property names.
 */
package id.mob.apiclient.models.requests

data class MIDFaceCheckRequest(
    val image1: String,
    val image2: String
)
