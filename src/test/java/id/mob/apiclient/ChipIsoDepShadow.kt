package id.mob.apiclient

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import standin.PassportChipStandIn

/** IsoDep of any tag talks to the passport chip in the reader's field; with none there the tag is lost. */
@Implements(IsoDep::class)
class ChipIsoDepShadow : ShadowIsoDep() {
    /**
     * Each command goes to whichever chip is in the field at the moment of the call, so taking the
     * chip away mid-read loses the tag.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        PassportChipStandIn.inField?.transceive(data) ?: throw TagLostException("Tag was lost.")
}
