// Stand-in for the completion server: no model. It continues the prefix with what followed the same
// tokens earlier in the prefix and in the context items, and counts how often each continuation did.
package ai.grazie.jet.server

import ai.grazie.jet.api.JetCompletionAPI
import ai.grazie.utils.json.JSON
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.serializer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.exp
import kotlin.math.ln

private val TOKEN = Regex("""\w+|[^\S\n]+|\n|[^\w\s]""")

private fun tokens(text: String) = TOKEN.findAll(text).map { it.value }.toList()

/**
 * How often each token that starts with `start` followed the longest run of the history's last
 * tokens found in the texts.
 */
private fun followers(texts: List<List<String>>, history: List<String>, start: String): Map<String, Int> {
    val matches = texts.flatMap { text ->
        (1 until text.size).filter { text[it].startsWith(start) }.map { i ->
            (0 until minOf(i, history.size)).takeWhile { text[i - 1 - it] == history[history.size - 1 - it] }.size to text[i]
        }
    }
    val longest = matches.maxOfOrNull { it.first }?.takeIf { it > 0 } ?: return emptyMap()
    return matches.filter { it.first == longest }.groupingBy { it.second }.eachCount()
}

/** Takes the most frequent continuation, token by token, up to the stop token or `length` tokens. */
fun complete(request: JetCompletionAPI.Request): JetCompletionAPI.V2.Response {
    val history = tokens(request.prefix).toMutableList()
    // The word the cursor stands in is completed, not followed: the token-healing prefix.
    val healing = history.lastOrNull()?.takeIf { it[0].isLetterOrDigit() || it[0] == '_' }.orEmpty()
    if (healing.isNotEmpty()) history.removeLast()
    val texts = request.context.orEmpty().map { tokens(it.content) } + listOf(history.toList())
    val emitted = mutableListOf<String>()
    val logProbs = mutableListOf<Double>()
    val entropies = mutableListOf<Double>()
    var text = ""
    var responseType = "length"
    while (emitted.size < request.length) {
        val counts = followers(texts, history, if (emitted.isEmpty()) healing else "")
        if (counts.isEmpty()) {
            responseType = "end"
            break
        }
        val total = counts.values.sum().toDouble()
        val (token, count) = counts.entries.maxBy { it.value }
        history += token
        emitted += token
        logProbs += ln(count / total)
        entropies += counts.values.sumOf { it / total * ln(total / it) }
        text = emitted.joinToString("").removePrefix(healing)
        if (request.stopToken != null && request.stopToken in text) {
            text = text.substringBefore(request.stopToken)
            responseType = "stop"
            break
        }
    }
    return JetCompletionAPI.V2.Response(
        completion = text,
        tokenHealingPrefix = healing,
        responseType = responseType,
        tokens = emitted,
        tokenLogProbs = logProbs,
        normalizedTokenLogProbs = logProbs.runningReduce(Double::plus).mapIndexed { i, sum -> sum / (i + 1) },
        tokenEntropies = entropies,
        completionProbability = exp(logProbs.sum()),
    )
}

/** Serves completions on loopback, at every path that ends with the V2 API's path. */
fun serve(port: Int): HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
    createContext("/") { exchange ->
        if (exchange.requestURI.path.endsWith("/" + JetCompletionAPI.V2.path)) {
            val request = JSON.Default.parse(serializer<JetCompletionAPI.Request>(), exchange.requestBody.readBytes().decodeToString())
            val body = JSON.Default.bytes(serializer(), complete(request))
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } else exchange.sendResponseHeaders(404, -1)
        exchange.close()
    }
    start()
}

fun main(args: Array<String>) {
    val server = serve(args.firstOrNull()?.toInt() ?: 8765)
    println("Completion server stand-in on http://localhost:${server.address.port}")
}
