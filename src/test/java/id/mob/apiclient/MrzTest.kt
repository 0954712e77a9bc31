/*
 * Tests that typed document data builds an MRZ of each supported document type, and that a typed
 * entry with an unknown key leaves the earlier MRZ in place. Also checks the check-digit functions
 * of MIDMrzCheck and the specs' recognize, which mends look-alike digits in the name line. chipMrz
 * reads the MRZ the way the chip read does: the scanned MRZ first, then the typed one.
 */
package id.mob.apiclient

import id.mob.apiclient.DocumentScanTest.Companion.ID_CARD
import id.mob.apiclient.DocumentScanTest.Companion.PASSPORT
import id.mob.apiclient.models.documents.DocumentTypeSupported
import id.mob.apiclient.models.documents.IDCardSpec
import id.mob.apiclient.models.documents.PassportBookletSpec
import id.mob.apiclient.models.documents.PassportSpec
import id.mob.apiclient.utils.MIDMrzCheck
import kotlinx.coroutines.runBlocking
import org.jmrtd.lds.icao.MRZInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Typed document data (job 3) and the MRZ checks the scan rests on (job 15). */
@RunWith(RobolectricTestRunner::class)
class MrzTest {
    @Test
    fun typedDataBuildsTheMrzOfItsDocumentType() {
        val client = TestHost.client()
        // ICAO line lengths by document type: 30 characters for ID1, 36 for ID2 and 44 for ID3.
        val lineLength = mapOf(MRZInfo.DOC_TYPE_ID1 to 30, MRZInfo.DOC_TYPE_ID2 to 36, MRZInfo.DOC_TYPE_ID3 to 44)
        DocumentTypeSupported.entries.map { it.docSpec }.forEachIndexed { i, spec ->
            runBlocking { client.storeOCRData(PassportSpec.OcrResult(PASSPORT.joinToString(""))) }
            // The document number ends in the spec's index, so each round's MRZ differs.
            client.manualDocumentData(spec.SPEC_KEY, "K7M3T9A4$i", "830812", "340715")
            val mrz = client.chipMrz()!!
            assertEquals(spec.SPEC_KEY, spec.DOCTYPE, mrz.documentType)
            assertEquals(lineLength[spec.DOCTYPE], mrz.toString().lines().first().length)
            assertEquals(listOf("K7M3T9A4$i", "830812", "340715"), listOf(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry))
        }
        // The MRZ typed in the last round, kept to check that an unknown document key changes
        // nothing.
        val last = client.chipMrz()
        runBlocking { client.storeOCRData(PassportSpec.OcrResult(PASSPORT.joinToString(""))) }
        // "DriverLicence" matches no supported spec key.
        client.manualDocumentData("DriverLicence", "X2", "900101", "300101")
        assertEquals(last, client.chipMrz()) // the scan is dropped, the typed MRZ before stays
    }

    @Test
    fun checkDigitsHoldAndSpecsMendNameNoise() {
        // The check functions take the lines joined by newlines, while recognize takes them with
        // the given separator.
        val passport = PASSPORT.joinToString("\n")
        val card = ID_CARD.joinToString("\n")
        assertTrue(MIDMrzCheck.checkAllMrzCheckCodesForPassport(passport))
        assertTrue(MIDMrzCheck.checkAllMrzCheckCodesForIDCard(card))
        // Changing a single digit breaks its check digit, so the whole check fails.
        assertFalse(MIDMrzCheck.checkAllMrzCheckCodesForPassport(passport.replace("R3T4D", "R3T5D")))
        assertFalse(MIDMrzCheck.checkAllMrzCheckCodesForIDCard(card.replace("C3M5", "C3M6")))
        // An unused personal-number field may carry the filler as its check digit.
        assertTrue(MIDMrzCheck.checkAllMrzCheckCodesForPassport(
            "P<HUNVARGA<<ISTVAN<BENEDEK<<<<<<<<<<<<<<<<<<\nPX52138946HUN9105034M3301188<<<<<<<<<<<<<<<8"))
        // Letters in the name line read as look-alike digits.
        val noisyPassport = PASSPORT[0].replace("O", "0") + "-" + PASSPORT[1]
        // Only the card's name line gets O→0, S→5 and I→1; the two coded lines stay as they are.
        val noisyCard = (ID_CARD.take(2) + ID_CARD[2].replace("O", "0").replace("S", "5").replace("I", "1")).joinToString("-")
        // recognize splits on "-" and restores the letters, giving the same MRZInfo as the clean
        // lines.
        assertEquals(MRZInfo(PASSPORT.joinToString("")), PassportBookletSpec.recognize(noisyPassport, "-"))
        assertEquals(MRZInfo(ID_CARD.joinToString("")), IDCardSpec.recognize(noisyCard, "-"))
    }

    /** The MRZ readNFCData (and the combined check) take: the scanned one first, else the typed one. */
    private fun MIDApiClient.chipMrz() = ocrPassportData?.getMrzInfo() ?: manualMRZInfo
}
