package ai.grazie.jet.api

import ai.grazie.model.cloud.API
import kotlinx.serialization.Serializable

/**
 * The wire contract with the completion server: the request the client posts and the V2 response
 * it parses.
 */
object JetCompletionAPI {
    @Serializable
    data class Request(
        val model: String,
        val prefix: String,
        val postfix: String,
        val filepath: String?,
        val length: Int,
        val stopToken: String?,
        val context: List<ContextItem>?,
        val useControl: Boolean?,
        val generateIndents: Boolean?,
        val useCloneFinder: Boolean?,
    )

    @Serializable
    data class ContextItem(val type: String, val filepath: String, val content: String)

    /**
     * Completion with the metadata of the tokens it is made of.
     */
    object V2 : API("jet/complete/v2", timeoutMillis = 30_000) {
        @Serializable
        data class Response(
            val completion: String,
            val tokenHealingPrefix: String,
            val responseType: String,
            val tokens: List<String>,
            val tokenLogProbs: List<Double>,
            val normalizedTokenLogProbs: List<Double>,
            val tokenEntropies: List<Double>,
            val completionProbability: Double,
        )
    }
}
