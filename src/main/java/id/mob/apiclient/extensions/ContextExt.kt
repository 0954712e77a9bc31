/*
 * Android helpers for a Context and a Bitmap: a root check through RootBeer with its BusyBox test,
 * JPEG save and load of bitmaps in the app's private files directory, finding the LifecycleOwner
 * behind wrapped contexts, and a check that the active network offers internet. Saving runs on the
 * IO dispatcher inside coroutineScope, so its caller resumes only after the write ends, while
 * loading decodes on the caller's dispatcher.
 */
package id.mob.apiclient.extensions

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

import androidx.lifecycle.LifecycleOwner

import com.scottyab.rootbeer.RootBeer

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

fun Context.isDeviceRooted(): Boolean {
    return RootBeer(this).isRootedWithBusyBoxCheck
}

suspend fun Bitmap.saveToFile(context: Context, fileName: String) = coroutineScope {
    launch(Dispatchers.IO) {
        val imgFile = File(context.filesDir, fileName)
        if (imgFile.exists()) {
            imgFile.delete()
        }
        try {
            FileOutputStream(imgFile).use { stream ->
                this@saveToFile.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                stream.flush()
            }
        } catch (e: Exception) {
            // Errors are only logged, so a failed save still completes normally.
            Log.e("Bitmap", e.message ?: "Bitmap saving error")
        }
    }
}

/**
 * Yields null when the file is missing, unreadable or not a decodable image.
 */
suspend fun Context.readBitmapFromFile(fileName: String) = coroutineScope {
    val imgFile = File(filesDir, fileName)
    if (!imgFile.exists()) {
        return@coroutineScope null
    }
    try {
        return@coroutineScope FileInputStream(imgFile).use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    } catch (e: Exception) {
        return@coroutineScope null
    }
}

fun Context.getLifecycleOwner(): LifecycleOwner? {
    var tmp: Context? = this
    // Walk down the wrapper chain until a LifecycleOwner is found or no base context remains
    while (tmp != null && tmp !is LifecycleOwner) {
        // A context that is not a ContextWrapper ends the walk, giving null.
        tmp = (tmp as? ContextWrapper)?.baseContext
    }
    return tmp as LifecycleOwner?
}

fun Context.isConnected(): Boolean {
    return isNetworkAvailable(this)
}

private fun isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val capabilities =
        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
    return if (capabilities != null) {
        // Tests that the network is meant to reach the internet, not that access has been
        // validated.
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } else {
        false
    }
}
