/*
 * Checks the check digits in machine-readable zone text from travel documents, using
 * MRZInfo.checkDigit on each field and then on a composite of fields. Passport input is two
 * 44-character lines, and only the second line is checked. ID card input is three 30-character
 * lines. Each method returns false at the first wrong length or mismatched digit, and returns true
 * only if every digit matches.
 */
package id.mob.apiclient.utils

import org.jmrtd.lds.icao.MRZInfo

object MIDMrzCheck {
    /**
    Give MRZ data on two lines (two strings each of length 44),
    checks if all the check digits are ok.
     */
    fun checkAllMrzCheckCodesForPassport(input: String): Boolean {
        // If the input has no newline, substringAfter returns the whole input, so a single
        // 44-character line is checked as if it were the second line.
        val mrzExtracted = input.substringAfter('\n')
        val mrzSecondLine = mrzExtracted.trimEnd('\n')

        if (mrzSecondLine.length != 44) {
            return false
        }

        val docNumStr = mrzSecondLine.substring(0, 9)
        val docNumCheckDigit = MRZInfo.checkDigit(docNumStr)
        if (docNumCheckDigit != mrzSecondLine[9]) {
            return false
        }

        val dateOfBirthStr = mrzSecondLine.substring(13, 19)
        val dateOfBirthCheckDigit = MRZInfo.checkDigit(dateOfBirthStr)
        if (dateOfBirthCheckDigit != mrzSecondLine[19]) {
            return false
        }

        val dateOfExpStr = mrzSecondLine.substring(21, 27)
        val dateOfExpCheckDigit = MRZInfo.checkDigit(dateOfExpStr)
        if (dateOfExpCheckDigit != mrzSecondLine[27]) {
            return false
        }


        val personalNumStr = mrzSecondLine.substring(28, 42)
        val personalNumCheckDigit = MRZInfo.checkDigit(personalNumStr)
        // A personal number field made entirely of '<' may carry '<' as its check digit instead of
        // the computed digit.
        if (personalNumCheckDigit != mrzSecondLine[42] && !(personalNumStr.all { it == '<' } && mrzSecondLine[42] == '<')) {
            return false
        }


        // The composite uses the computed digits. The earlier checks make these equal the line's
        // own digits, except in the all-'<' personal number case.
        val compositeCheckStr =
            docNumStr + docNumCheckDigit + dateOfBirthStr + dateOfBirthCheckDigit + dateOfExpStr + dateOfExpCheckDigit + personalNumStr + personalNumCheckDigit
        val compositeCheckDigit = MRZInfo.checkDigit(compositeCheckStr)
        if (compositeCheckDigit != mrzSecondLine[43]) {
            return false
        }

        return true
    }

    /**
    Give MRZ data on three lines (each of length 30),
    checks if all the check digits are ok.
     */
    fun checkAllMrzCheckCodesForIDCard(input: String): Boolean {
        // Trailing newlines are dropped before splitting, but blank or extra lines change the
        // count and fail the check.
        val mrz = input.trimEnd('\n').split('\n')
        if (mrz.size != 3) {
            return false
        }
        for (mrzLine in mrz) {
            if (mrzLine.length != 30) {
                return false
            }
        }
        val firstLine = mrz[0]
        val docNumberStr = firstLine.substring(5, 14)
        val docNumberCheckDigit = MRZInfo.checkDigit(docNumberStr)
        if (docNumberCheckDigit != firstLine[14]) {
            return false
        }

        val secondLine = mrz[1]
        val dateOfBirthStr = secondLine.substring(0, 6)
        val dateOfBirthCheckDigit = MRZInfo.checkDigit(dateOfBirthStr)
        if (dateOfBirthCheckDigit != secondLine[6]) {
            return false
        }

        val dateOfExpirationStr = secondLine.substring(8, 14)
        val dateOfExpirationCheckDigit = MRZInfo.checkDigit(dateOfExpirationStr)
        if (dateOfExpirationCheckDigit != secondLine[14]) {
            return false
        }

        // The composite covers the first line from position 5, both dates with their digits, and
        // the second line's positions 18 to 28.
        val compositeCheckStr =
            firstLine.substring(5) +
                    dateOfBirthStr + dateOfBirthCheckDigit + dateOfExpirationStr + dateOfExpirationCheckDigit +
                    secondLine.substring(18, 29)
        val compositeCheckDigit = MRZInfo.checkDigit(compositeCheckStr)
        if (compositeCheckDigit != secondLine[29]) {
            return false
        }
        return true
    }
}
