package id.mob.apiclient

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import keystore.AndroidKeyStoreStandIn
import standin.ServerStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What a host app and its device give the library under Robolectric. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The device's keystore and an active network with internet. */
    fun device(online: Boolean = true): Application {
        AndroidKeyStoreStandIn.install()
        if (online) {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // The capabilities are set on the active network, which is the one the library checks
            // for internet.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        return app
    }

    /** The server stand-ins, started once for the run and stopped when it ends. */
    fun servers() {
        server
    }

    /**
     * Lazy, so the server starts on the first servers() call and only once per JVM; the shutdown
     * hook closes it when the run ends.
     */
    private val server by lazy { ServerStandIn.launch().also { Runtime.getRuntime().addShutdownHook(Thread(it::close)) } }

    /** Forgets the process-wide client, as a new process of the host app would. */
    fun restart() {
        // With no instance kept, the next initialize builds a new client, as in a fresh process.
        MIDApiClient.selfInstance = null
    }

    /** A started client; its start reports the licence refusal, which is ignored here. */
    fun client(): MIDApiClient {
        restart()
        val app = device()
        // The initialize callback's result is dropped, so a refused licence does not fail the
        // test.
        await<Boolean> { MIDApiClient.initialize(app, true, ORG, SUB, "password", it) }
        return MIDApiClient.getInstance()
    }

    const val ORG = "org"
    const val SUB = "sub"

    /** Calls block with a callback and waits for the result it gets. */
    fun <T> await(seconds: Long = 30, block: ((Result<T>) -> Unit) -> Unit): Result<T> {
        val future = CompletableFuture<Result<T>>()
        block { future.complete(it) }
        // This throws TimeoutException if the callback has not run within the given seconds; calls
        // after the first complete nothing.
        return future.get(seconds, TimeUnit.SECONDS)
    }
}
