/*
 * Turns a Retrofit callback for a MIDResponse subtype into a Result passed to apiRequestCallback.
 * Each branch calls apiRequestCallback exactly once, either with the body or with an exception.
 */
package id.mob.apiclient.network

import id.mob.apiclient.models.exceptions.MIDGeneralException
import id.mob.apiclient.models.responses.MIDError
import id.mob.apiclient.models.responses.MIDResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class MIDResponseCallback<T : MIDResponse>(
        private val apiRequestCallback: APIRequestCallback<T>
) : Callback<T> {
    override fun onFailure(call: Call<T>, t: Throwable) {
        apiRequestCallback(Result.failure(t))
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            val body = response.body()
            if (body == null) {
                apiRequestCallback(Result.failure(MIDGeneralException("Null response body")))
            } else {
                // A 2xx response can still carry a MIDError body. Its exceptionType and
                // errorMessage are folded into the failure message.
                if (body is MIDError) {
                    apiRequestCallback(Result.failure(MIDGeneralException("Exception type: ${body.exceptionType}\n Message: ${body.errorMessage}")))
                } else {
                    apiRequestCallback(Result.success(body))
                }
            }
        } else {
            // For a non-2xx response, the raw error body text becomes the message, or "Unknown
            // error" when there is no error body. Calling string() reads that body, so it can be
            // read only once.
            apiRequestCallback(Result.failure(MIDGeneralException(response.errorBody()?.string()
                    ?: "Unknown error")))
        }
    }
}
