/*
 * Holds an id with its product type, serialized by Gson as "id" and "type", and prints itself as
 * JSON-shaped text.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal open class TypedIdentifier(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: ProductType
) {
    override fun toString(): String {
        return "{\"id\":\"$id\",\"type\":\"$type\"}"
    }
}
