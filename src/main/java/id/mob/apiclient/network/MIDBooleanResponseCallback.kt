/*
 * Adapts a Retrofit callback into a Boolean Result passed to apiRequestCallback. Transport errors,
 * empty bodies, MIDError bodies and non-2xx responses all become failures. Any other body becomes
 * a success carrying the verification's verdict.
 */
package id.mob.apiclient.network

import id.mob.apiclient.models.exceptions.MIDGeneralException
import id.mob.apiclient.models.responses.MIDError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * verification runs only on a non-null body that is not a MIDError. When verification is null,
 * every such body counts as true.
 */
internal class MIDBooleanResponseCallback<T>(
        private val verification: ((T) -> Boolean)? = null, private val apiRequestCallback: APIRequestCallback<Boolean>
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
                if (body is MIDError) {
                    apiRequestCallback(Result.failure(MIDGeneralException("Exception type: ${body.exceptionType}\n Message: ${body.errorMessage}")))
                } else {
                    // A verification that returns false still yields a success, so callers must
                    // check the Boolean value and not just whether the Result succeeded.
                    apiRequestCallback(Result.success(if (verification != null) verification.invoke(body) else true))
                }
            }
        } else {
            apiRequestCallback(Result.failure(MIDGeneralException(response.errorBody()?.string()
                    ?: "Unknown error")))
        }
    }
}
