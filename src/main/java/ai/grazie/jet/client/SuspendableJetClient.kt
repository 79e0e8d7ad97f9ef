/*
 * Fetches code completions for one fixed Jet model from a cloud endpoint. completeV2 builds a
 * request from the model id, the editor text and optional settings, posts it as JSON through the
 * superclass HTTP client with the V2 endpoint's URL and timeout, and parses the V2 response;
 * complete wraps it and returns only the completion text.
 */
package ai.grazie.jet.client

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.cloud.withTimeout
import ai.grazie.client.common.logging.withAnnotationsLog
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.jet.api.JetCompletionAPI
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.model.jet.Context
import ai.grazie.model.jet.JetModel
import ai.grazie.utils.json.JSON
import kotlinx.serialization.serializer

/**
 * Authentication is limited to AuthVersion.V5, and JSON.Default is handed to the superclass for
 * serialization.
 */
public class SuspendableJetClient(
    public val model: JetModel,
    serverUrl: String,
    authType: AuthType,
    httpClient: SuspendableHTTPClient
) : SuspendableCloudClient(
    serverUrl,
    authType,
    httpClient,
    JSON.Default,
    arrayOf(AuthVersion.V5),
) {
    @Deprecated("In favor of V2")
    public suspend fun complete(
        prefix: String,
        postfix: String,
        filepath: String?,
        length: Int,
        stopToken: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        generateIndents: Boolean? = null,
        useCloneFinder: Boolean? = null
    ): String? {
        // Calls completeV2 with the same arguments and keeps only the completion field of its
        // response.
        return completeV2(prefix, postfix, filepath, length, stopToken, context, useControl, generateIndents, useCloneFinder).completion
    }

    public suspend fun completeV2(
        prefix: String,
        postfix: String,
        filepath: String?,
        length: Int,
        stopToken: String? = null,
        context: Context? = null,
        useControl: Boolean? = null,
        generateIndents: Boolean? = null,
        useCloneFinder: Boolean? = null
    ): JetCompletionAPI.V2.Response {
        // Arguments are positional, so their order must match the Request constructor; a null
        // context stays null instead of becoming an empty list.
        val request = JetCompletionAPI.Request(
            model.id,
            prefix,
            postfix,
            filepath,
            length,
            stopToken,
            context?.toContextApi(),
            useControl,
            generateIndents,
            useCloneFinder,
        )

        // This one value selects both the URL and the timeout, so changing the version here
        // changes both.
        val api = JetCompletionAPI.V2
        // Sends the serialized request through the HTTP client of the receiving cloud client
        val response = withAnnotationsLog {
            httpClient.send(
                url(api),
                json.bytes(serializer<JetCompletionAPI.Request>(), request),
                RequestOptions().withTimeout(api),
            )
        }
        // A response without a body throws NullPointerException here.
        val content = response.content!!
        // Decodes the body as the V2 response type; a body that does not fit that shape makes the
        // call throw.
        return JSON.Default.parse(serializer<JetCompletionAPI.V2.Response>(), content)
    }

    /**
     * Copies each item's type, filepath and content in the same order; a context with no items
     * gives an empty list.
     */
    private fun Context.toContextApi(): List<JetCompletionAPI.ContextItem> {
        return items.map {
            JetCompletionAPI.ContextItem(it.type, it.filepath, it.content)
        }
    }
}
