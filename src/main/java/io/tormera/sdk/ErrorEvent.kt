/*
 * Error payload with an id, product type, code and message, carrying Gson field names and a
 * hand-built JSON string form.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

internal class ErrorEvent(
    id: String,
    type: ProductType,
    @SerializedName("errorCode")
    val errorCode: Int,
    @SerializedName("errorMessage")
    val errorMessage: String?
) : TypedIdentifier(id = id, type = type) {
    override fun toString(): String {
        // The id and message are escaped by JSONObject.quote but the type is not; the code is
        // written quoted, e.g. 3 gives "3", and a null message becomes the text null.
        return "{\"id\":" + JSONObject.quote(id) + "," +
                "\"type\":\"" + type + "\"," +
                "\"errorCode\":\"" + errorCode + "\"," +
                "\"errorMessage\":" + JSONObject.quote(errorMessage.toString()) + "}"
    }
}
