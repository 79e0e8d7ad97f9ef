// Stand-in for the platform's cloud client: the server's URLs, the HTTP client and the JSON codec.
package ai.grazie.client.common.cloud

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.model.RequestOptions
import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.AuthVersion
import ai.grazie.utils.json.JSON

open class SuspendableCloudClient(
    private val serverUrl: String,
    private val authType: AuthType,
    protected val httpClient: SuspendableHTTPClient,
    protected val json: JSON,
    private val authVersions: Array<AuthVersion>,
) {
    /** The API's URL: the auth type and the newest auth version offered, then the API's path. */
    protected fun url(api: API): String =
        "${serverUrl.trimEnd('/')}/${authType.name.lowercase()}/${authVersions.max().name.lowercase()}/${api.path}"
}

/** The same options with that API's timeout. */
fun RequestOptions.withTimeout(api: API): RequestOptions = copy(timeoutMillis = api.timeoutMillis)
