// Stand-in for the code scanner's DecodeCallback (com.budiyev.android:code-scanner), which no registry here serves: only the members this library calls.
package com.budiyev.android.codescanner

import com.google.zxing.Result

/** Called on the decoder thread with each code found. */
fun interface DecodeCallback {
    fun onDecoded(result: Result)
}
