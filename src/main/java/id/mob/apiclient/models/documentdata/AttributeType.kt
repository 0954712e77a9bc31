package id.mob.apiclient.models.documentdata

/**
 * Type of a requested custom attribute's value.
 */
enum class AttributeType {
    TEXT,
    NUMBER,
    DATE,
    BOOLEAN,
}
