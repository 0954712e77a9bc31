/*
 * Recognizes a two-line passport card MRZ in OCR text, and gives PassportSpec the card's block
 * measurements on a 125 by 88 unit layout. recognize first tries strict patterns for both lines
 * and passes their concatenation to MRZInfo. If that fails, it takes the document number, birth
 * date and expiry from the IP layout and builds a TD2 MRZInfo from them. It returns null when
 * neither layout matches.
 */
package id.mob.apiclient.models.documents

import id.mob.apiclient.extensions.matcher
import net.sf.scuba.data.Gender
import org.jmrtd.lds.icao.MRZInfo

object PassportCardSpec : PassportSpec(
    width = 125.0,
    height = 88.0
) {
    override val SPEC_KEY = "PassportCard"
    override val DOCTYPE = MRZInfo.DOC_TYPE_ID2

    private const val REGEX_OLD_PASSPORT_LINE_1 = "[ACI][A-Z<][A-Z<]{3}[A-Z<]+<<[A-Z<]+<+"
    private const val REGEX_OLD_PASSPORT_LINE_2 = "[A-Z0-9<]{9}[0-9][A-Z<]{3}[0-9]{6}[0-9][FM<][0-9]{6}[0-9][A-Z0-9<]+[0-9]"

    private const val REGEX_IP_PASSPORT_LINE_1 = "\\bIP[A-Z<]{3}[A-Z0-9<]{9}[0-9]"
    private const val REGEX_IP_PASSPORT_LINE_2 = "[0-9]{6}[0-9][FM<][0-9]{6}[0-9][A-Z<]{3}"

    private const val MRZ_LINE_WIDTH = 118.0
    private const val MRZ_LINES_COUNT = 2
    private const val BLOCK_BOTTOM_MARGIN = 7.25

    override val mrzLinesCount: Int
        get() = MRZ_LINES_COUNT

    override val mrzLineWidth: Double
        get() = MRZ_LINE_WIDTH

    override val mrzBlockBottomMargin: Double
        get() = BLOCK_BOTTOM_MARGIN

    override fun recognize(source: String, lineSeparator: String): MRZInfo? {
        val stringList = source.split(lineSeparator)
        // The input must split into exactly two parts; any other count returns null here, before
        // the IP fallback is tried.
        if (stringList.size != MRZ_LINES_COUNT) {
            return null
        }

        // The name line holds no digits, so OCR zeros there are read as letter O.
        var line1Matcher = REGEX_OLD_PASSPORT_LINE_1.matcher(stringList[0].replace("0", "O"))
        // The second line is matched unchanged because it mixes digits and letters; find lets OCR
        // noise surround either match.
        var line2Matcher = REGEX_OLD_PASSPORT_LINE_2.matcher(stringList[1])
        if (line1Matcher.find() && line2Matcher.find()) {
            val line1 = line1Matcher.group(0) ?: return null
            val line2 = line2Matcher.group(0) ?: return null
            return MRZInfo(
                line1 + line2
            )
        }

        // Fall back to the IP card layout and build a TD2 MRZ from its key fields.
        line1Matcher = REGEX_IP_PASSPORT_LINE_1.matcher(source)
        // Both IP patterns search the whole source rather than the split lines, so each field
        // group may come from either line.
        line2Matcher = REGEX_IP_PASSPORT_LINE_2.matcher(source)
        if (line1Matcher.find() && line2Matcher.find()) {
            val line1 = line1Matcher.group(0) ?: return null
            // After IP and three filler characters, the nine document-number characters sit at
            // indices 5 to 13, before the check digit.
            val documentNumber = line1.substring(5,14)
            val line2 = line2Matcher.group(0) ?: return null
            val dateOfBirthDay = line2.substring(0,6)
            val expirationDate = line2.substring(8,14)
            return MRZInfo.createTD2MRZInfo(
                "P",
                "XX", "", "", documentNumber.replace(Regex("O"), "0"),
                "XXX", dateOfBirthDay,
                Gender.MALE,
                expirationDate, ""
            )
        }

        return null
    }
}
