// Stand-in for the code scanner's ScanMode (com.budiyev.android:code-scanner), which no registry here serves: only the members this library calls.
package com.budiyev.android.codescanner

/** SINGLE: the preview stops decoding after one code is found, until startPreview is called again. */
enum class ScanMode {
    SINGLE
}
