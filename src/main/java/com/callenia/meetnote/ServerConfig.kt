/*
 * Immutable record of the user, ASR and LLM model names, a mock flag and per-model readiness
 * flags.
 */
package com.callenia.meetnote

data class ServerConfig(
    val user: String,
    val asrModel: String,
    val llmModel: String,
    val mock: Boolean,
    val asrReady: Boolean,
    val llmReady: Boolean
)
