// Stand-in for the Daon face SDK's Analysis (com.daon.sdk.face), which no registry here serves: only the members this library calls.
package com.daon.sdk.face

/** A running liveness analysis (DaonFace.analyze(YUV, Executor)): its listeners are called on the analysis executor. */
interface Analysis {
    fun addAnalysisListener(listener: AnalysisListener): Analysis

    fun addAlertListener(listener: AlertListener): Analysis

    fun interface AnalysisListener {
        fun analysis(result: Result, image: YUV)
    }

    fun interface AlertListener {
        fun alert(result: Result, event: Int)
    }
}
