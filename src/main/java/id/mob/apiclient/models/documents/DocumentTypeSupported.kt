/*
 * Lists the three supported layouts, each bound to its PassportSpec singleton through docSpec.
 */
package id.mob.apiclient.models.documents

enum class DocumentTypeSupported(internal val docSpec: PassportSpec) {
    IDCardSpecType(IDCardSpec), PassportBookletSpecType(PassportBookletSpec), PassportCardSpecType(PassportCardSpec);
}
