/*
 * Builds a new Ktor HTTP client on each call, using the OkHttp engine with JSON content
 * negotiation installed.
 */
package networking

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

internal class HttpClientProvider {

  fun provideHttpClient(): HttpClient {
    return HttpClient(OkHttp) {
      install(ContentNegotiation) {
        json()
      }
    }
  }
}
