// Stand-in for the code scanner's AutoFocusMode (com.budiyev.android:code-scanner), which no registry here serves: only the members this library calls.
package com.budiyev.android.codescanner

/** CONTINUOUS: the camera keeps focusing by itself. */
enum class AutoFocusMode {
    CONTINUOUS
}
