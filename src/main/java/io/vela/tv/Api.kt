/*
 * Wraps a catalog and device backend over HTTPS: one shared Ktor Android client, configured once
 * with JSON negotiation and timeouts, serves every suspend function below. Each function builds a
 * URL on BASE, attaches the caller's bearer token and either decodes the JSON body or sends a JSON
 * body with PUT or POST. The object holds no session state, so callers pass the token on every
 * call. Registration and command polling opt into throwing on non-2xx statuses, and
 * registerWithRetry turns those exceptions into either a retry or a hard stop.
 */
package io.vela.tv

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.net.URLEncoder

object Api {
    /**
     * Every endpoint below is built by string-appending a path and query to this host, so any
     * change here moves all calls together.
     */
    private const val BASE = "https://api.media-catalog.example"

    // ---------- Models ----------
    @Serializable
    data class SetServicesRequest(
        val services: List<String> = emptyList()
    )

    @Serializable
    data class SetLanguagesRequest(
        val languages: List<String> = emptyList()
    )

    @Serializable // user service preferences
    data class ServicesResponse(
        val services: List<String> = emptyList()
    )

    @Serializable
    data class LanguagesResponse(
        val languages: List<String> = emptyList()
    )

    @Serializable
    data class DeviceRegisterRequest(
        val device_id: String,
        val label: String,
        val kind: String = "tv"
    )

    @Serializable
    data class DeviceRegisterResponse(
        val token: String = "",
        val city: String = "",
        val country: String = "",
        val ip: String = ""
    )

    @Serializable
    data class CurrentCountry(
        val country: String = "",
        val label: String = ""
    )

    // ---------- Client ----------
    val http = HttpClient(Android) {
        /**
         * ignoreUnknownKeys lets extra server fields pass without a decode error, and
         * encodeDefaults makes defaults such as kind = "tv" or empty lists appear in request
         * bodies instead of being dropped.
         */
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
            })
        }
        install(HttpTimeout) {
            // The 15 s request limit also bounds each long-poll in cmdPoll and each attempt in
            // registerWithRetry.
            requestTimeoutMillis    = 15_000
            connectTimeoutMillis    = 10_000
            socketTimeoutMillis     = 15_000
        }
    }

    // ---------- Pair ----------
    suspend fun pairStart(): PairStartResponse =
        http.post("$BASE/v1/b2c/pair/start").body()

    suspend fun pairPoll(code: String): PairPollResponse? {
        val r = http.get("$BASE/v1/b2c/pair/poll?code=$code")
        return when (r.status.value) {
            // This branch must stay before the 2xx range, since 202 also falls inside 200..299;
            // any status outside 2xx also yields null.
            HttpStatusCode.Accepted.value -> null // 202 keep polling
            in 200..299 -> r.body<PairPollResponse>()
            else -> null
        }
    }

    // ---------- Me ----------
    suspend fun me(token: String): MeResponse =
        http.get("$BASE/v1/b2c/me") { bearerAuth(token) }.body()

    suspend fun geo(token: String): GeoResponse =
        http.get("$BASE/v1/b2c/geo") { bearerAuth(token) }.body()


    // ---------- Discovery / Search ----------
    suspend fun featured(
        token: String,
        country: String = "GB"
    ): SearchResponse =
        http.get("$BASE/v1/titles/featured?country=$country") {
            bearerAuth(token)
        }.body()

    suspend fun byService(
        token: String,
        service: String,
        country: String = "GB",
        langs: List<String> = emptyList()
    ): SearchResponse {
        val s = URLEncoder.encode(service, "UTF-8")
        // Languages are comma-joined before encoding, so ["en","it"] becomes "&langs=en%2Cit"; an
        // empty list adds nothing to the query, while country is appended unencoded.
        val l = if (langs.isEmpty()) "" else "&langs=" + URLEncoder.encode(langs.joinToString(","), "UTF-8")
        return http.get("$BASE/v1/titles/by-service?service=$s&country=$country$l") {
            bearerAuth(token)
        }.body()
    }

    suspend fun listUserLanguages(token: String): LanguagesResponse =
        http.get("$BASE/v1/b2c/languages") { bearerAuth(token) }.body()

    // returns user service preferences
    suspend fun listUserServices(token: String): ServicesResponse =
        http.get("$BASE/v1/b2c/services") { bearerAuth(token) }.body()

    /**
     * PUT sends the full list as a JSON body and returns nothing; the client does not set
     * expectSuccess globally, so a non-2xx reply here does not throw.
     */
    suspend fun setUserServices(token: String, tags: List<String>) {
        http.request("$BASE/v1/b2c/services") {
            method = HttpMethod.Put
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(SetServicesRequest(services = tags))
        }
    }


    suspend fun setUserLanguages(token: String, langs: List<String>) {
        http.request("$BASE/v1/b2c/languages") {
            method = HttpMethod.Put
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(SetLanguagesRequest(languages = langs))
        }
    }

    // ---------- WireGuard ----------
    suspend fun wgConfig(token: String): WgConfigResponse =
        http.get("$BASE/v1/b2c/wg/config") { bearerAuth(token) }.body()
    suspend fun wgCountries(token: String): WgCountriesResponse =
        http.get("$BASE/v1/b2c/wg/countries") { bearerAuth(token) }.body()
    suspend fun wgGetCountry(token: String): CurrentCountry =
        http.get("$BASE/v1/b2c/wg/country") { bearerAuth(token) }.body()
    /**
     * Same PUT pattern as the services and languages setters, with the country wrapped in a
     * request body.
     */
    suspend fun setWgCountry(token: String, country: String) {
        http.request("$BASE/v1/b2c/wg/country") {
            method = HttpMethod.Put
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(SetWgCountryRequest(country))
        }
    }


    // ---------- Device register ----------
    suspend fun deviceRegister(
        token: String,
        deviceId: String,
        label: String,
        kind: String = "tv"
    ): DeviceRegisterResponse {
        // Only this call and cmdPoll set expectSuccess, so only they turn an error status into an
        // exception.
        return http.post("$BASE/v1/b2c/devices/register") {
            // A status outside 2xx throws, so registerWithRetry sees the failure and its status.
            expectSuccess = true
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(DeviceRegisterRequest(device_id = deviceId, label = label, kind = kind))
        }.body()
    }

    // Retries registration with backoff; returns null on auth failure or when attempts run out
    suspend fun registerWithRetry(
        token: String,
        deviceId: String,
        label: String,
        kind: String = "tv",
        maxAttempts: Int = 6
    ): DeviceRegisterResponse? {
        // The delay doubles after each failure: 800, 1600, 3200, 6400 and 12800 ms, then 15000 ms
        // from the cap. With the default six attempts that waits about 39.8 s in total, because a
        // delay also follows the final failure before null is returned.
        var delayMs = 800L
        repeat(maxAttempts) {
            try {
                // repeat is inline, so this return exits registerWithRetry itself on the first
                // success rather than only ending the loop body.
                return deviceRegister(token, deviceId, label, kind)
            } catch (t: Throwable) {
                // Auth failures are recognised only by text in the exception message. "401" and
                // "403" are matched exactly, while "Unauthorized" and "device revoked" ignore
                // case. Any other exception, including a timeout, counts as transient.
                val m = t.message ?: ""
                // Hard-fail on auth/revoke
                if (m.contains("401") || m.contains("403") ||
                    m.contains("Unauthorized", true) ||
                    m.contains("device revoked", true)
                ) {
                    Log.w("VelaCast", "register hard-fail (auth): $m")
                    return null
                }
                // transient failure: back off
                Log.w("VelaCast", "register attempt ${it + 1}/$maxAttempts failed: $m")
                delay(delayMs)
                // coerceAtMost keeps the wait from growing past 15 s however many attempts are
                // allowed.
                delayMs = (delayMs * 2).coerceAtMost(15_000)
            }
        }
        // Reached only when every attempt threw a non-auth error.
        return null
    }


    // ---------- Remote commands (device) ----------
    @Serializable data class CmdItem(
        val id: Long = 0L,
        val kind: String = "",
        val payload: JsonElement =
            JsonObject(emptyMap())
    )
    @Serializable data class CmdPollResp(val commands: List<CmdItem> = emptyList())
    @Serializable data class CmdSendReq(
        val kind: String,
        val payload: JsonElement = JsonObject(emptyMap())
    )

    /**
     * The device id is URL-encoded, and wait=4000 is passed as a query value that stays well under
     * the 15 s request timeout.
     */
    suspend fun cmdPoll(token: String, deviceId: String): CmdPollResp =
        http.get("$BASE/v1/b2c/devices/me/commands?device_id=${URLEncoder.encode(deviceId, "UTF-8")}&wait=4000") {
            // A status outside 2xx throws, so the poll loop sees a 401/403 and signs out.
            expectSuccess = true
            bearerAuth(token)
        }.body()

    // send a command to a device
    suspend fun cmdSend(
        token: String,
        deviceId: String,
        kind: String,
        payload: JsonElement
    ) {
        // The target device id is encoded into the path. The payload defaults to an empty JSON
        // object in CmdSendReq, but this function always passes one explicitly.
        http.request("$BASE/v1/b2c/devices/${URLEncoder.encode(deviceId, "UTF-8")}/commands") {
            method = HttpMethod.Post
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(CmdSendReq(kind = kind, payload = payload))
        }
    }

    /**
     * Only q is encoded; countries goes into the URL as given, so it should already be a comma
     * list with no characters that need escaping.
     */
    suspend fun searchTitlesMulti(
        token: String,
        q: String,
        countries: String = "GB,US,IT,DE,FR,JP,ES"
    ): SearchResponse =
        http.get("$BASE/v1/titles/multi?q=${URLEncoder.encode(q, "UTF-8")}&countries=$countries") {
            bearerAuth(token)
        }.body()

    suspend fun search(
        token: String,
        query: String,
        country: String = "GB",
        langs: List<String> = emptyList()
    ): SearchResponse {
        // URLEncoder uses form encoding, so "star wars" is sent as "star+wars".
        val q = URLEncoder.encode(query, "UTF-8")
        val l = if (langs.isEmpty()) "" else "&langs=" + URLEncoder.encode(langs.joinToString(","), "UTF-8")
        return http.get("$BASE/v1/titles/search?q=$q&country=$country$l") {
            bearerAuth(token)
        }.body()
    }

    // ---------- History ----------
    suspend fun historyList(token: String): List<HistoryItem> =
        http.get("$BASE/v1/b2c/history") { bearerAuth(token) }.body()

    /**
     * The history item is posted as the JSON body with no result read back.
     */
    suspend fun historyAdd(token: String, item: HistoryAddRequest?) {
        http.request("$BASE/v1/b2c/history") {
            method = HttpMethod.Post
            bearerAuth(token)
            contentType(ContentType.Application.Json)
            setBody(item)
        }
    }
}

/** True for 2xx status codes. */
fun HttpStatusCode.isSuccess(): Boolean = value in 200..299
