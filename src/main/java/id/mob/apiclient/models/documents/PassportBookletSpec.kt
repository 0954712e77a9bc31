/*
 * Describes a two-line passport booklet MRZ layout measuring 125 by 88, with OCR recognition.
 * recognize first tries a full two-line match on the split lines. If either match fails, it
 * searches the whole text for a shorter IP-prefixed layout and builds a TD3 MRZInfo from just the
 * document number and two dates.
 */
package id.mob.apiclient.models.documents

import id.mob.apiclient.extensions.matcher

import net.sf.scuba.data.Gender

import org.jmrtd.lds.icao.MRZInfo

object PassportBookletSpec : PassportSpec(125.0, 88.0) {

    private const val REGEX_OLD_PASSPORT_LINE_1 = "[PIV][A-Z<][A-Z<]{3}[A-Z<]+<<[A-Z<]+<+"
    private const val REGEX_OLD_PASSPORT_LINE_2 =
        "[A-Z0-9<]{9}[0-9][A-Z<]{3}[0-9]{6}[0-9][FM<][0-9]{6}[0-9][A-Z0-9<]+[0-9]"
    private const val REGEX_IP_PASSPORT_LINE_1 = "\\bIP[A-Z<]{3}[A-Z0-9<]{9}[0-9]"
    private const val REGEX_IP_PASSPORT_LINE_2 = "[0-9]{6}[0-9][FM<][0-9]{6}[0-9][A-Z<]{3}"

    private const val MRZ_LINE_WIDTH = 118.0
    private const val MRZ_LINES_COUNT = 2
    private const val BLOCK_BOTTOM_MARGIN = 7.25


    override val DOCTYPE = MRZInfo.DOC_TYPE_ID3
    override val SPEC_KEY = "PassportBooklet"

    override val mrzLinesCount: Int = MRZ_LINES_COUNT

    override val mrzLineWidth: Double = MRZ_LINE_WIDTH

    override val mrzBlockBottomMargin: Double = BLOCK_BOTTOM_MARGIN

    override fun recognize(source: String, lineSeparator: String): MRZInfo? {
        val lines = source.split(lineSeparator)
        // This count check guards both paths, so the fallback only ever runs on text that splits
        // into exactly two pieces.
        if (lines.size != MRZ_LINES_COUNT) return null

        // Only line one gets 0 turned into O, because line two's pattern requires digits.
        var line1 = REGEX_OLD_PASSPORT_LINE_1.matcher(lines[0].replace("0", "O"))
        var line2 = REGEX_OLD_PASSPORT_LINE_2.matcher(lines[1])

        if (line1.find() && line2.find()) {
            val lineOne = line1.group(0) ?: return null
            val lineTwo = line2.group(0) ?: return null
            return MRZInfo(lineOne + lineTwo)
        } else {
            // Fall back to an "IP" passport layout, building the MRZ from the fields needed for chip access
            line1 = REGEX_IP_PASSPORT_LINE_1.matcher(source)
            // Both fallback patterns search the whole source rather than the split lines, so
            // either can match anywhere in it.
            line2 = REGEX_IP_PASSPORT_LINE_2.matcher(source)
            if (line1.find() && line2.find()) {
                val lineOne = line1.group(0) ?: return null
                // Characters 5 to 13 follow IP and three letters, e.g. IPABC123456789 gives
                // 123456789.
                var documentNumber = lineOne.substring(5, 14)
                val lineTwo = line2.group(0) ?: return null
                // After the six-digit field come a check digit and a sex letter, so the second
                // field starts at index 8, e.g. 1234560F6543210 gives 123456 and 654321.
                val dateOfBirth = lineTwo.substring(0, 6)
                val expirationDate = lineTwo.substring(8, 14)
                documentNumber = documentNumber.replace("O", "0")
                // Apart from the three extracted fields, every argument is a fixed literal, so
                // gender is always MALE and the name fields are empty.
                return MRZInfo.createTD3MRZInfo(
                    "P", "XX",
                    "",
                    "", documentNumber, "XXX", dateOfBirth, Gender.MALE, expirationDate,
                    ""
                )
            }
        }
        // Reached when neither layout matches.
        return null
    }
}
