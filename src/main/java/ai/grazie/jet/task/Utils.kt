/*
 * Turns a V2 Jet completion into task stream events: the completion text always comes first, then,
 * if requested, a metadata event holding the response's scoring details serialized as JSON.
 */
package ai.grazie.jet.task

import ai.grazie.jet.api.JetCompletionAPI
import ai.grazie.jet.client.SuspendableJetClient
import ai.grazie.model.jet.Context
import ai.grazie.model.task.data.TaskStreamData
import ai.grazie.model.task.data.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.TaskStreamText
import ai.grazie.model.task.library.code.CodeCompleteMetadata
import ai.grazie.model.task.library.code.attributes.CodeCompletionAttributes
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Copies the response's token-level scores into a CodeCompleteMetadata and stores it as a single
 * JSON string under the code-completion metadata attribute name.
 */
private fun JetCompletionAPI.V2.Response.toAttributes(): Attributes {
    val metadata = CodeCompleteMetadata(
        tokenHealingPrefix,
        responseType,
        tokens,
        tokenLogProbs,
        normalizedTokenLogProbs,
        tokenEntropies,
        completionProbability
    )
    return Attributes.build {
        json(CodeCompletionAttributes.metadata.name, JSON.Default.string(metadata))
    }
}

suspend fun SuspendableJetClient.completeWithMetadata(
    prefix: String,
    postfix: String,
    filepath: String?,
    length: Int,
    stopToken: String? = null,
    context: Context? = null,
    useControl: Boolean? = null,
    provideMetadata: Boolean = false,
): Flow<TaskStreamData> {
    // The remote call runs when this function is called, not when the returned flow is collected,
    // so its failures surface here and every collection replays the same response.
    val data = completeV2(prefix, postfix, filepath, length, stopToken, context, useControl)

    return flow {
        emit(TaskStreamText(data.completion))
        if (provideMetadata)
            emit(TaskStreamExecutionMetadata(data.toAttributes()))
    }
}
