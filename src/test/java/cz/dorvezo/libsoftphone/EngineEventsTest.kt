package cz.dorvezo.libsoftphone

import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.event.MessageEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.history.EventPaging
import cz.dorvezo.libsoftphone.event.history.EventQuery
import cz.dorvezo.libsoftphone.event.history.StreamQuery
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.startup.Embryo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine's events (messages) in a provisioned app, from the app's start at home. */
@RunWith(RobolectricTestRunner::class)
class EngineEventsTest {

    @Before
    fun startProvisioned() {
        AppStart.startProvisioned(EngineCallsTest.PROVISIONING)
    }

    private fun message(to: String, body: String) = MessageEvent().apply {
        addRemoteUser(RemoteUser(to))
        setBody(body)
    }

    @Test
    fun postedMessageComesBackFromFetchWithItsStream() {
        val changedStreams = mutableListOf<String>()
        Embryo.getService(SDKListenersService::class.java).register(Listeners.OnEventsChanged { _, streams -> changedStreams += streams.streamKeys })
        val sent = message("sip:bob@sip.example.com", "Hello")

        assertEquals(0, Instance.Events.post(sent))
        assertEquals(MessageEvent.RESULT_SENDING, sent.result)
        AppStart.idle()
        val reply = RemoteSide.sendMessage("work", "sip:bob@sip.example.com", "Hi")

        val stream = Instance.Events.fetch(StreamQuery()).streams.single()
        assertEquals(listOf(stream.key, stream.key, stream.key), changedStreams)
        assertEquals(MessageEvent.RESULT_SENT, sent.result)
        val fetched = Instance.Events.fetch(EventQuery().apply { streamKey = stream.key })
        assertEquals(listOf(reply, sent), fetched.events.toList())
        assertSame(stream, fetched.events[1].stream)
        assertEquals(1, stream.unreadCount)
    }

    @Test
    fun fetchPagesTheMatchingEventsNewestFirst() {
        val first = message("sip:bob@sip.example.com", "1")
        val second = message("sip:bob@sip.example.com", "2")
        val third = message("sip:bob@sip.example.com", "3")
        listOf(first, second, third).forEach { Instance.Events.post(it) }
        Instance.Events.post(message("sip:carol@sip.example.com", "other"))
        val query = EventQuery().apply { streamKey = first.streamKey }

        val page = Instance.Events.fetch(query, EventPaging().apply { limit = 1; before = third })
        assertEquals(3, page.totalCount)
        assertEquals(listOf(second), page.events.toList())
        val oldestFirst = Instance.Events.fetch(query, EventPaging().apply { order = EventPaging.ORDER_ASCENDING; offset = 1 })
        assertEquals(listOf(second, third), oldestFirst.events.toList())
    }
}
