/*
 * Describes a three-line ID card MRZ layout measuring 86 by 54, together with its OCR recognizer.
 * recognize splits the OCR text on the given separator and takes one regex match from each line in
 * turn, giving up at the first miss. The three matches are then joined into a jmrtd MRZInfo.
 */
package id.mob.apiclient.models.documents

import id.mob.apiclient.extensions.groupOrNull
import id.mob.apiclient.extensions.matcher

import org.jmrtd.lds.icao.MRZInfo

object IDCardSpec : PassportSpec(
    86.0,
    54.0
) {

    private const val LINE_ONE_REGEX = "[ACI][^VC][A-Z<]{3}[A-Z0-9<]{9}[A-Z0-9<]+"
    private const val LINE_TWO_REGEX = "[0-9]{6}[0-9][FM<][0-9]{6}[0-9][A-Z<]{3}[A-Z0-9<]+[0-9]"
    private const val LINE_THREE_REGEX = "[A-Z<]+<<[A-Z<]+<+"

    private const val MRZ_LINES_COUNT = 3
    private const val MRZ_LINE_WIDTH = 79.0
    private const val BLOCK_BOTTOM_MARGIN = 7.25

    override val DOCTYPE = MRZInfo.DOC_TYPE_ID1
    override val SPEC_KEY = "IDCard"

    override val mrzLinesCount: Int = MRZ_LINES_COUNT

    override val mrzLineWidth: Double = MRZ_LINE_WIDTH

    override val mrzBlockBottomMargin: Double = BLOCK_BOTTOM_MARGIN

    /**
     * Needs exactly three pieces: text ending in a trailing separator splits into four and returns
     * null.
     */
    override fun recognize(source: String, lineSeparator: String): MRZInfo? {
        val lines = source.split(lineSeparator)
        if (lines.size != MRZ_LINES_COUNT) {
            return null
        }
        // find searches inside the line, so only the matched span is kept and any OCR noise around
        // it is dropped; any null from groupOrNull falls through to return null.
        var line = LINE_ONE_REGEX.matcher(lines[0])
        line.find()
        val lineOne = line.groupOrNull(0)
        if (lineOne != null) {
            line = LINE_TWO_REGEX.matcher(lines[1])
            line.find()
            val lineTwo = line.groupOrNull(0)
            if (lineTwo != null) {
                // OCR tends to read letters in the name line as look-alike digits
                line = LINE_THREE_REGEX.matcher(
                    lines[2].replace("0", "O")
                        .replace("5", "S")
                        .replace("1", "I")
                )
                line.find()
                val lineThree = line.groupOrNull(0)
                if (lineThree != null) {
                    // The three spans are concatenated with no separator and handed to MRZInfo's
                    // string constructor.
                    return MRZInfo(lineOne + lineTwo + lineThree)
                }
            }
        }
        return null
    }
}
