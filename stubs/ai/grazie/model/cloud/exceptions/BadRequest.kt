// Stand-in for the platform's cloud errors: only the bad request.
package ai.grazie.model.cloud.exceptions

/** The caller's request is wrong, such as a missing parameter. */
class BadRequestException(message: String) : RuntimeException(message)

fun badRequest(message: String): Nothing = throw BadRequestException(message)
