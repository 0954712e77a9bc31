package id.mob.apiclient.models.documentdata

import com.google.gson.annotations.SerializedName
import org.jmrtd.lds.CVCAFile
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.COMFile
import org.jmrtd.lds.icao.DG10File
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG12File
import org.jmrtd.lds.icao.DG13File
import org.jmrtd.lds.icao.DG14File
import org.jmrtd.lds.icao.DG15File
import org.jmrtd.lds.icao.DG16File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.DG3File
import org.jmrtd.lds.icao.DG4File
import org.jmrtd.lds.icao.DG5File
import org.jmrtd.lds.icao.DG6File
import org.jmrtd.lds.icao.DG7File
import org.jmrtd.lds.icao.DG8File
import org.jmrtd.lds.icao.DG9File

/**
 * The files read from the chip. COM, DG1, DG2 and the SOD are always read; the others are null
 * when the chip lacks them or access control kept them closed.
 */
data class ChipData(
    @SerializedName("com") val com: COMFile,
    @SerializedName("cvca") val cvca: CVCAFile?,
    @SerializedName("dg1") val dg1: DG1File,
    @SerializedName("dg2") val dg2: DG2File,
    @SerializedName("dg3") val dg3: DG3File?,
    @SerializedName("dg4") val dg4: DG4File?,
    @SerializedName("dg5") val dg5: DG5File?,
    @SerializedName("dg6") val dg6: DG6File?,
    @SerializedName("dg7") val dg7: DG7File?,
    @SerializedName("dg8") val dg8: DG8File?,
    @SerializedName("dg9") val dg9: DG9File?,
    @SerializedName("dg10") val dg10: DG10File?,
    @SerializedName("dg11") val dg11: DG11File?,
    @SerializedName("dg12") val dg12: DG12File?,
    @SerializedName("dg13") val dg13: DG13File?,
    @SerializedName("dg14") val dg14: DG14File?,
    @SerializedName("dg15") val dg15: DG15File?,
    @SerializedName("dg16") val dg16: DG16File?,
    @SerializedName("sod") val sod: SODFile,
    @SerializedName("authData") val authData: AuthData
)
