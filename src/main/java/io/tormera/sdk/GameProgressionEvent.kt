/*
 * Models game progression analytics events as a sealed hierarchy in which each subtype supplies an
 * event name and a flat string-to-string payload. Scalar fields are converted to decimal text, and
 * optional fields are added only when they are non-null. List-valued fields are serialized into
 * one JSON array string through the helper data classes' toJson methods. The payload getters build
 * a new map on each access, while Custom and Raw store whatever map they are constructed with.
 */
package io.tormera.sdk

import org.json.JSONArray
import org.json.JSONObject

/**
 * Because the class is sealed, a `when` over its subtypes can be exhaustive, and adding a subtype
 * forces every such `when` to handle it.
 */
sealed class GameProgressionEvent {
    /**
     * Each subtype fixes this string as a constant, except Custom and Raw, which take it from
     * their constructor.
     */
    internal abstract val eventName: String

    /**
     * Every value is a string, so consumers must parse numbers back from decimal text and lists
     * back from JSON text.
     */
    internal abstract val payload: Map<String, String>

    /**
     * SegmentEnd writes `value`, not the constant name, under "result"; changing a `value` changes
     * what is emitted.
     */
    enum class SegmentResult(val value: String) {
        COMPLETED("completed"),
        FAILED("failed"),
        ABANDONED("abandoned"),
    }

    /**
     * WebShopContent.toJson writes `value` under "type", and leaves the key out when the type is
     * null.
     */
    enum class WebShopContentType(val value: String) {
        HARD_CURRENCY("hard_currency"),
        SOFT_CURRENCY("soft_currency"),
        BOOSTER("booster"),
        OTHER("other"),
    }

    data class GameReward(
        val name: String,
        val quantity: Int? = null,
        val reason: String? = null,
    ) {
        /**
         * Keys for null fields are left out rather than written as JSON null, so GameReward("gem")
         * serializes to {"name":"gem"}.
         */
        fun toJson(): JSONObject =
            JSONObject().apply {
                put("name", name)
                quantity?.let { put("quantity", it) }
                reason?.let { put("reason", it) }
            }
    }

    data class WebShopContent(
        val name: String,
        val quantity: Int,
        val type: WebShopContentType? = null,
    ) {
        /**
         * Name and quantity are always written; type appears only when set, as its lowercase wire
         * value.
         */
        fun toJson(): JSONObject =
            JSONObject().apply {
                put("name", name)
                put("quantity", quantity)
                type?.let { put("type", it.value) }
            }
    }

    data class GameBooster(
        val name: String,
        val quantity: Int,
        val currencyName: String,
        val cost: Int,
    ) {
        /**
         * All four keys are required, and currencyName is emitted under the snake_case key
         * "currency_name".
         */
        fun toJson(): JSONObject =
            JSONObject().apply {
                put("name", name)
                put("quantity", quantity)
                put("currency_name", currencyName)
                put("cost", cost)
            }
    }

    /**
     * priceMicros is an Int, so it cannot exceed 2147483647.
     */
    data class InGameStoreProduct(
        val name: String,
        val priceMicros: Int,
        val currencyCode: String,
        val sku: String? = null,
    ) {
        fun toJson(): JSONObject =
            JSONObject().apply {
                put("name", name)
                put("price_micros", priceMicros)
                put("currency_code", currencyCode)
                sku?.let { put("sku", it) }
            }
    }

    data class SegmentStart(
        val name: String,
        val parent: String? = null,
        val root: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "segment_start"

        override val payload: Map<String, String>
            get() {
                // LinkedHashMap keeps insertion order, so the payload iterates as name, then
                // parent, then root, with absent keys skipped.
                val map = LinkedHashMap<String, String>()
                map["name"] = name
                // A null parent omits the key entirely instead of emitting an empty string; the
                // same applies to root below.
                parent?.let { map["parent"] = it }
                root?.let { map["root"] = it }
                return map
            }
    }

    data class SegmentEnd(
        val name: String,
        val result: SegmentResult,
        val parent: String? = null,
        val root: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "segment_end"

        override val payload: Map<String, String>
            get() {
                val map = LinkedHashMap<String, String>()
                map["name"] = name
                // The enum's wire value is stored, so SegmentResult.FAILED becomes "failed".
                map["result"] = result.value
                parent?.let { map["parent"] = it }
                root?.let { map["root"] = it }
                return map
            }
    }

    data class RewardEarned(
        val rewards: List<GameReward>,
    ) : GameProgressionEvent() {
        override val eventName: String = "reward_earned"

        /**
         * Rewards are appended in list order and the array is flattened to one string, so
         * listOf(GameReward("coin", 5)) gives rewards = [{"name":"coin","quantity":5}]. An empty
         * list gives "[]".
         */
        override val payload: Map<String, String>
            get() = mapOf("rewards" to JSONArray().apply { rewards.forEach { put(it.toJson()) } }.toString())
    }

    data class WebShopPurchase(
        val productId: String,
        val priceMicros: Int,
        val currencyCode: String,
        val contents: List<WebShopContent>,
    ) : GameProgressionEvent() {
        override val eventName: String = "web_shop_purchase"

        /**
         * All four keys are present; priceMicros 990000 becomes "990000", and contents is a JSON
         * array string built from each WebShopContent.toJson.
         */
        override val payload: Map<String, String>
            get() = mapOf(
                "product_id" to productId,
                "price_micros" to priceMicros.toString(),
                "currency_code" to currencyCode,
                "contents" to JSONArray().apply { contents.forEach { put(it.toJson()) } }.toString(),
            )
    }

    data class HardCurrencySpent(
        val name: String,
        val quantity: Int,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "hard_currency_spent"

        override val payload: Map<String, String>
            get() {
                val map = LinkedHashMap<String, String>()
                map["name"] = name
                // Quantity is written as decimal text with no range check, so zero or negative
                // values pass through unchanged.
                map["quantity"] = quantity.toString()
                reason?.let { map["reason"] = it }
                return map
            }
    }

    data class HardCurrencyEarned(
        val name: String,
        val quantity: Int,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "hard_currency_earned"

        override val payload: Map<String, String>
            get() {
                val map = LinkedHashMap<String, String>()
                map["name"] = name
                // Same key layout as HardCurrencySpent; only eventName tells the two apart.
                map["quantity"] = quantity.toString()
                reason?.let { map["reason"] = it }
                return map
            }
    }

    data class SoftCurrencyEarned(
        val name: String,
        val quantity: Int,
        val reason: String? = null,
        val cost: Int? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "soft_currency_earned"

        override val payload: Map<String, String>
            get() {
                val map = LinkedHashMap<String, String>()
                map["name"] = name
                map["quantity"] = quantity.toString()
                reason?.let { map["reason"] = it }
                // cost is added after reason, and only when non-null, so a payload may have cost
                // without reason or neither.
                cost?.let { map["cost"] = it.toString() }
                return map
            }
    }

    data class SoftCurrencySpent(
        val name: String,
        val quantity: Int,
        val reason: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "soft_currency_spent"

        override val payload: Map<String, String>
            get() {
                val map = LinkedHashMap<String, String>()
                map["name"] = name
                map["quantity"] = quantity.toString()
                // Matches the other currency events' layout: name and quantity always, reason only
                // when provided.
                reason?.let { map["reason"] = it }
                return map
            }
    }

    data class BoostersPurchased(
        val boosters: List<GameBooster>,
    ) : GameProgressionEvent() {
        override val eventName: String = "boosters_purchased"

        /**
         * Boosters are serialized in list order via GameBooster.toJson into a single JSON array
         * string.
         */
        override val payload: Map<String, String>
            get() = mapOf("boosters" to JSONArray().apply { boosters.forEach { put(it.toJson()) } }.toString())
    }

    data class BoosterUsed(
        val name: String,
        val quantity: Int,
        val context: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "booster_used"

        override val payload: Map<String, String>
            get() {
                val map = LinkedHashMap<String, String>()
                map["name"] = name
                // context is optional, and when null the payload holds only name and quantity.
                map["quantity"] = quantity.toString()
                context?.let { map["context"] = it }
                return map
            }
    }

    data class InGameStoreOpen(
        val products: List<InGameStoreProduct>,
    ) : GameProgressionEvent() {
        override val eventName: String = "in_game_store_open"

        /**
         * Each product goes through InGameStoreProduct.toJson, so an absent sku is simply missing
         * from that product's object.
         */
        override val payload: Map<String, String>
            get() = mapOf("products" to JSONArray().apply { products.forEach { put(it.toJson()) } }.toString())
    }

    data class InGameStoreClose(
        val durationMs: Int? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "in_game_store_close"

        override val payload: Map<String, String>
            get() {
                val map = LinkedHashMap<String, String>()
                // With durationMs null, the payload is an empty map and only the event name
                // carries information.
                durationMs?.let { map["duration_ms"] = it.toString() }
                return map
            }
    }

    data class InGameStoreClick(
        val name: String,
        val priceMicros: Int,
        val currencyCode: String,
        val sku: String? = null,
    ) : GameProgressionEvent() {
        override val eventName: String = "in_game_store_click"

        override val payload: Map<String, String>
            get() {
                val map = LinkedHashMap<String, String>()
                map["name"] = name
                map["price_micros"] = priceMicros.toString()
                map["currency_code"] = currencyCode
                // Uses the same keys as InGameStoreProduct.toJson, but flattened into top-level
                // string entries rather than nested JSON.
                sku?.let { map["sku"] = it }
                return map
            }
    }

    data class IapImpression(
        val sku: String,
        val name: String,
        val priceMicros: Int,
        val currencyCode: String,
    ) : GameProgressionEvent() {
        override val eventName: String = "iap_impression"

        /**
         * mapOf keeps the listed key order; all four fields are required.
         */
        override val payload: Map<String, String>
            get() = mapOf("sku" to sku, "name" to name, "price_micros" to priceMicros.toString(), "currency_code" to currencyCode)
    }

    data class IapClick(
        val sku: String,
        val name: String,
        val priceMicros: Int,
        val currencyCode: String,
    ) : GameProgressionEvent() {
        override val eventName: String = "iap_click"

        /**
         * Keys and value formats are identical to IapImpression; only eventName differs.
         */
        override val payload: Map<String, String>
            get() = mapOf("sku" to sku, "name" to name, "price_micros" to priceMicros.toString(), "currency_code" to currencyCode)
    }

    /**
     * Lets callers send any event name and payload with no key checks here; the payload defaults
     * to an empty map.
     */
    data class Custom(
        override val eventName: String,
        override val payload: Map<String, String> = emptyMap(),
    ) : GameProgressionEvent()

    /**
     * Internal visibility keeps construction inside the module, and unlike Custom the payload has
     * no default and must be passed.
     */
    internal data class Raw(
        override val eventName: String,
        override val payload: Map<String, String>,
    ) : GameProgressionEvent()
}
