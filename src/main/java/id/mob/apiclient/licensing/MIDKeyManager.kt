package id.mob.apiclient.licensing

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager

/**
 * Serves only the one alias it is given, so the TLS client always presents that certificate.
 */
internal class MIDKeyManager(
    private val keyManager: X509KeyManager,
    private val alias: String
) : X509KeyManager {
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String> = arrayOf(alias)

    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String = alias

    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?): String? = null

    override fun getCertificateChain(alias: String?): Array<X509Certificate>? = keyManager.getCertificateChain(this.alias)

    override fun getPrivateKey(alias: String?): PrivateKey? = keyManager.getPrivateKey(this.alias)
}
