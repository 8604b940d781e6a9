package cz.dorvezo.libsoftphone

import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.data.RegistrationState
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.startup.StartupLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(manifest = "cz/dorvezo/libsoftphone/EngineTestManifest.xml")
class EngineCallsTest {

    private val events = mutableListOf<String>()

    private val recorder = object : Listeners.OnNewCall, Listeners.OnCallStateChanged {
        override fun onNewCall(call: CallEvent) {
            events += "new ${call.getRemoteUser(0).transportUri}"
        }

        override fun onCallStateChanged(call: CallEvent, state: Call.State) {
            events += state.name
        }
    }

    private fun call(uri: String) = CallEvent().apply { addRemoteUser(RemoteUser(uri)) }

    @Test
    fun startupLoadsTheSdkWhichRegistersBothProvisionedAccounts() {
        val embryo = EngineTestApp.start()
        assertEquals(StartupLifecycle.State.Ready, embryo.lifecycle.currentState)
        assertEquals(2, Instance.Registration.getAccountCount())
        assertEquals("work", Instance.Registration.getDefaultAccountId())
        assertEquals("Home", Instance.Registration.getAccount("home").xml.getChildValue("title"))
        assertEquals(RegistrationState.Registering, Instance.Registration.getRegistrationState("home"))

        EngineTestApp.register(Listeners.OnRegistrationStateChanged { id, state -> events += "$id $state" })
        EngineTestApp.idle()
        assertEquals(listOf("work Registered", "home Registered"), events)
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState(1))
    }

    @Test
    fun outgoingCallGoesThroughItsStatesToTheHistory() {
        EngineTestApp.start()
        EngineTestApp.idle()
        EngineTestApp.register(recorder)
        val call = call("sip:bob@sip.example.com")

        assertEquals(0, Instance.Events.post(call))
        EngineTestApp.idle()
        RemoteSide.answer(call)
        RemoteSide.hangup(call)

        assertEquals(listOf("new sip:bob@sip.example.com", "Trying", "Ringing", "Established", "Terminated"), events)
        assertEquals("work", call.accountId)
        assertSame(call, Instance.Events.fetch(CallEventQuery()).events.single())
        assertEquals(CallEvent.RESULT_ANSWERED, call.result)
    }

    @Test
    fun refusedAndMissedCallsEndAsTheRemoteSideSays() {
        EngineTestApp.start()
        EngineTestApp.idle()
        EngineTestApp.register(recorder)
        val refused = call("sip:carol@sip.example.com")
        Instance.Events.post(refused)
        RemoteSide.reject(refused, 486, "Busy Here")
        val missed = RemoteSide.call("home", "sip:dave@sip.example.org", false)
        EngineTestApp.idle()
        RemoteSide.hangup(missed)

        assertEquals(listOf("new sip:carol@sip.example.com", "Trying", "Busy",
            "new sip:dave@sip.example.org", "IncomingTrying", "IncomingRinging", "IncomingMissed"), events)
        assertEquals("486", Instance.Calls.getInviteResponseStatusLine(refused).code)
        val query = CallEventQuery().apply { resultMask = CallEvent.RESULT_MISSED }
        assertSame(missed, Instance.Events.fetch(query).events.single())
    }
}
