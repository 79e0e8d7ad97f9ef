// Stand-in for the platform's cloud model: only what this project calls.
package ai.grazie.model.cloud

/** An endpoint of the server: its path below the server's URL and its timeout. */
open class API(val path: String, val timeoutMillis: Long)

enum class AuthType { Service }

enum class AuthVersion { V5 }
