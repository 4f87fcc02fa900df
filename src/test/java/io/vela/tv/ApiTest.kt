/*
 * Calls Api directly against the test server with one paired account, checking byService
 * filtering, history order and the remote-command queue. The token is paired lazily, on first use
 * in each test instance.
 */
package io.vela.tv

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiTest {
    private val tk by lazy { pairToken("dmitri@example.com") }

    @Test fun byServiceListsTheServiceTitlesInACountry() = runBlocking {
        val gb = Api.byService(tk, "Netflix", "GB").hits
        assertEquals(setOf("Dune", "The Crown", "Stranger Things", "Dark"), gb.map { it.title }.toSet())
        assertTrue(gb.all { h -> h.country == "GB" && h.offers.any { it.service == "Netflix" } })
    }

    @Test fun historyAddThenList() = runBlocking {
        // A nanoTime suffix makes the title unique, so the newest history entry can only be this
        // one.
        val title = "Probe " + System.nanoTime()
        Api.historyAdd(tk, HistoryAddRequest(title_id = "t09", title = title, service = "BBC iPlayer", country = "GB"))
        val top = Api.historyList(tk).first()
        assertEquals(listOf(title, "t09", "BBC iPlayer", "GB"), listOf(top.title, top.title_id, top.service, top.country))
    }

    @Test fun sentCommandIsPolledOnce() = runBlocking {
        val dev = "tv-api-" + System.nanoTime()
        Api.cmdSend(tk, dev, "dpad", JsonObject(mapOf("dir" to JsonPrimitive("left"))))
        val cmds = Api.cmdPoll(tk, dev).commands
        assertEquals(listOf("dpad" to "left"), cmds.map { it.kind to it.payload.asJsonObject()?.get("dir")?.asString() })
        // A second poll comes back empty: each poll consumes the commands it returns.
        assertEquals(emptyList<Api.CmdItem>(), Api.cmdPoll(tk, dev).commands)
    }
}
