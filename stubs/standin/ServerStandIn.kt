// Stand-in for the servers that MIDNetwork names, which can't be had here. It listens on this
// machine for auth.api.identity.example:443 and gateway.api.identity.example:10900 (a hosts file
// given to the JVM points those names at 127.0.0.1) with the TLS material in stubs/tls, in a JVM of
// its own as a server would be (launch() starts it, close() stops it). The licence
// and sign-in service (auth/login on both hosts, licenses/* on the gateway) always refuses: it
// issues no certificate, key or ability. The rest of the gateway is GatewayStandIn, which main() starts.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import kotlin.system.exitProcess
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

open class ServerStandIn {
    protected val auth: HttpsServer = listen(AUTH_PORT, clientAuth = false)
    protected val gateway: HttpsServer = listen(GATEWAY_PORT, clientAuth = true)

    init {
        auth.createContext("/api/v1/auth/login", ::refuse)
        gateway.createContext("/api/v1/auth/login", ::refuse)
        gateway.createContext("/api/v1/licenses/", ::refuse)
    }

    fun start() {
        auth.start()
        gateway.start()
    }

    /** Every licence and sign-in request gets an HTTP error with an error body. */
    private fun refuse(exchange: HttpExchange) {
        exchange.requestBody.readBytes()
        respond(exchange, 403, """{"errorMessage":"The licence is refused","exceptionType":"LICENSE_REFUSED"}""")
    }

    protected fun respond(exchange: HttpExchange, status: Int, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** The stand-in's own JVM, started with this JVM's class path. */
    class Launched(private val process: Process) : AutoCloseable {
        override fun close() {
            process.destroy()
            process.waitFor()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            GatewayStandIn().start()
            println(READY)
            // It ends with the JVM that launched it, whose end closes this input.
            while (System.`in`.read() >= 0) continue
            exitProcess(0)
        }

        /** Starts the stand-in in a JVM of its own and waits until it listens. */
        fun launch(): Launched {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ServerStandIn::class.java.name)
                .redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader()
            val ready = generateSequence { output.readLine() }.onEach { println("stand-in: $it") }.any { it == READY }
            check(ready) { "the server stand-in did not start" }
            Thread { output.forEachLine { println("stand-in: $it") } }.apply { isDaemon = true }.start()
            return Launched(process)
        }

        private const val READY = "stand-in ready"
        const val AUTH_PORT = 443
        const val GATEWAY_PORT = 10900
        const val PASSWORD = "standin"
        val TLS_DIR = File(System.getProperty("standin.tls", "stubs/tls"))

        fun keyStore(name: String): KeyStore = KeyStore.getInstance("PKCS12").apply {
            File(TLS_DIR, name).inputStream().use { load(it, PASSWORD.toCharArray()) }
        }

        private fun listen(port: Int, clientAuth: Boolean): HttpsServer {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore("server.p12"), PASSWORD.toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore("truststore.p12")) }
            val context = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
            return HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                httpsConfigurator = object : HttpsConfigurator(context) {
                    override fun configure(params: HttpsParameters) {
                        params.setSSLParameters(context.defaultSSLParameters.apply { needClientAuth = clientAuth })
                    }
                }
            }
        }
    }
}
