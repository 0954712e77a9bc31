/*
 * Empty marker interface implemented by most response classes here; it declares no members.
 */
package id.mob.apiclient.models.responses

interface MIDResponse
