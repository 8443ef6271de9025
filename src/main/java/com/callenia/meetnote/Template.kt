/*
 * Immutable record pairing a template id and name with its prompt text.
 */
package com.callenia.meetnote

data class Template(
    val id: String,
    val name: String,
    val prompt: String
)
