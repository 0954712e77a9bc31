package id.mob.apiclient.licensing

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trusts what the platform trusts. With TLS to the gateway it also trusts a server certificate
 * issued by a certificate of the client chain, and that certificate must name the gateway host.
 */
internal class MIDTrustManager(
    private val useTLS: Boolean,
    private val hostName: String,
    private val clientCertificates: Array<X509Certificate?>
) : X509TrustManager {
    private val platformTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509TrustManager>().first()

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
        platformTrustManager.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
            platformTrustManager.checkServerTrusted(chain, authType)
        } catch (ex: CertificateException) {
            val server = chain.firstOrNull() ?: throw ex
            val issuedByClientChain = clientCertificates.filterNotNull().any {
                runCatching { server.verify(it.publicKey) }.isSuccess
            }
            if (!useTLS || !issuedByClientChain) throw ex
            server.checkValidity()
        }
        if (useTLS && chain.first().subjectAlternativeNames.orEmpty().none { it[1] == hostName }) {
            throw CertificateException("Server certificate is not issued for $hostName")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = platformTrustManager.acceptedIssuers
}
