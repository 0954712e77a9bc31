package id.mob.apiclient.models.exceptions

/**
 * MobID exceptions
 */
sealed class MIDException(message: String) : Exception(message)
