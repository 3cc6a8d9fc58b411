/*
 * Wraps a Ktor client so every request goes to config.basePath() plus a relative path and is
 * marked as JSON. One client is shared by all calls; post and delete return the raw HttpResponse,
 * while get decodes the reply into the requested type.
 */
package networking

import config.ServerConfig
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

class HttpClient(val config: ServerConfig) {

    /**
     * Built on first access, so creating this wrapper opens no client until a request runs.
     */
    val httpClient: io.ktor.client.HttpClient by lazy {
        HttpClientProvider().provideHttpClient()
    }

    internal suspend inline fun <reified TRequest> post(
        path: String,
        body: TRequest,
        block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse = httpClient.post(config.basePath() + path) {
        contentType(ContentType.Application.Json)
        block()
        // Runs after block, so this body replaces any body the caller's block set.
        setBody(body)
    }

    internal suspend inline fun post(
        path: String,
        block: HttpRequestBuilder.() -> Unit = {},
    ): HttpResponse = httpClient.post(config.basePath() + path) {
        contentType(ContentType.Application.Json)
        block()
        // Re-applies the body left on the builder, typed as Any
        setBody(body)
    }

    /**
     * TResponse is reified so body() knows which type to decode the response into.
     */
    internal suspend inline fun <reified TResponse> get(
        path: String
    ): TResponse = httpClient.get(config.basePath() + path) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }.body()

    internal suspend inline fun <reified TRequest> delete(
        path: String,
        body: TRequest,
    ): HttpResponse = httpClient.delete(config.basePath() + path) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

}
