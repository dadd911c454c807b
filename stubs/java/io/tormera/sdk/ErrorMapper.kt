/* Stand-in helper of the Tormera ad SDK: not the vendor's code. Turns an enum name into words,
   e.g. "NO_AD_AVAILABLE" -> "No ad available". */
package io.tormera.sdk

object ErrorMapper {
    fun beautify(name: String): String {
        val words = name.split('_').filter { it.isNotEmpty() }.joinToString(" ") { it.lowercase() }
        return words.replaceFirstChar { it.uppercaseChar() }
    }
}
