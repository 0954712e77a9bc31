package id.mob.apiclient.interceptors

import android.util.Log
import java.security.cert.X509Certificate
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Logs the certificates the server presented in the TLS handshake of each response.
 */
object SslCertificateLogger : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        response.handshake?.peerCertificates?.forEach {
            Log.d("MID_NETWORK", "server certificate: ${(it as? X509Certificate)?.subjectX500Principal ?: it.type}")
        }
        return response
    }
}
