/*
 * Names the states a document scan can report, including SUCCESS and FAiLURE.
 */
package id.mob.apiclient.ocr

enum class DocumentScanStatus{
    IDLE,
    SCANNING_MRZ,
    NEED_FLIP,
    SCANNING_BACK,
    SUCCESS,
    FAiLURE
}
