// Stand-in for the platform's HTTP client interface, with one implementation of it over the JDK's
// java.net.http client.
package ai.grazie.client.common

import ai.grazie.client.common.model.RequestOptions
import kotlinx.coroutines.future.await
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

interface SuspendableHTTPClient {
    /** The answer: its body, null when the body is empty. */
    class Response(val content: String?)

    suspend fun send(url: String, body: ByteArray, options: RequestOptions): Response
}

/** Posts the bytes as JSON, with the options' timeout, and gives back the answer's body. */
class JdkHTTPClient(private val client: HttpClient = HttpClient.newHttpClient()) : SuspendableHTTPClient {
    override suspend fun send(url: String, body: ByteArray, options: RequestOptions): SuspendableHTTPClient.Response {
        val request = HttpRequest.newBuilder(URI(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
            .apply { options.timeoutMillis?.let { timeout(Duration.ofMillis(it)) } }
            .build()
        val response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).await()
        return SuspendableHTTPClient.Response(response.body().ifEmpty { null })
    }
}
