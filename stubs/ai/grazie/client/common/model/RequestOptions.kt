// Stand-in for the platform's request options: only the timeout.
package ai.grazie.client.common.model

data class RequestOptions(val timeoutMillis: Long? = null)
