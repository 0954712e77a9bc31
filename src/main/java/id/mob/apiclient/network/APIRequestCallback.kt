package id.mob.apiclient.network

/**
 * Callback that receives the outcome of one API request.
 */
internal typealias APIRequestCallback<T> = (Result<T>) -> Unit
