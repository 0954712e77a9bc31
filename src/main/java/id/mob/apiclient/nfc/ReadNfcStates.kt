/*
 * Lists the steps of a chip read that are reported through the readProgress callback of
 * NfcReader.readNfcChip: access checks, file and data group reads, chip authentication and final
 * verification.
 */
package id.mob.apiclient.nfc

@Suppress("LocalVariableName", "SpellCheckingInspection", "unused", "FunctionName", "PropertyName")
public enum class ReadNfcStates {
    SCAN_STARTED,
    CHECK_SAC,
    CHECK_PACE,
    CHECK_BAC,
    READ_COM_FILE,
    READ_SOD_FILE,
    READ_CVCA_FILE,
    READ_DATAGROUP_1,
    READ_DATAGROUP_2,
    READ_DATAGROUP_3,
    READ_DATAGROUP_4,
    READ_DATAGROUP_5,
    READ_DATAGROUP_6,
    READ_DATAGROUP_7,
    READ_DATAGROUP_8,
    READ_DATAGROUP_9,
    READ_DATAGROUP_10,
    READ_DATAGROUP_11,
    READ_DATAGROUP_12,
    READ_DATAGROUP_13,
    READ_DATAGROUP_14,
    READ_DATAGROUP_15,
    READ_DATAGROUP_16,
    CHECK_AA,
    CHECK_EAC,
    DATA_VERIFY,
}
