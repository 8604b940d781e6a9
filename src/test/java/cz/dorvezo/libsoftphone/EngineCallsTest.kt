package cz.dorvezo.libsoftphone

import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.libsoftphone.data.Call
import cz.dorvezo.libsoftphone.data.RegistrationState
import cz.dorvezo.libsoftphone.event.CallEvent
import cz.dorvezo.libsoftphone.event.RemoteUser
import cz.dorvezo.libsoftphone.event.history.CallEventQuery
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.provisioning.SDKListenersService
import cz.dorvezo.startup.Embryo
import cz.dorvezo.startup.StartupLifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine that a provisioned app (two accounts) starts with, from the app's start at home. */
@RunWith(RobolectricTestRunner::class)
class EngineCallsTest {
    @Before
    fun startProvisioned() {
        AppStart.startProvisioned(PROVISIONING)
    }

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

    private fun register(listener: Listeners.Any) = Embryo.getService(SDKListenersService::class.java).register(listener)

    @Test
    fun startupLoadsTheSdkWhichRegistersBothProvisionedAccounts() {
        assertEquals(StartupLifecycle.State.Ready, (AppStart.app as Embryo).lifecycle.currentState)
        assertEquals(2, Instance.Registration.getAccountCount())
        assertEquals("work", Instance.Registration.getDefaultAccountId())
        assertEquals("Home", Instance.Registration.getAccount("home").xml.getChildValue("title"))
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("work"))
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState(1))
    }

    @Test
    fun outgoingCallGoesThroughItsStatesToTheHistory() {
        register(recorder)
        val call = call("sip:bob@sip.example.com")

        assertEquals(0, Instance.Events.post(call))
        AppStart.idle()
        RemoteSide.answer(call)
        RemoteSide.hangup(call)

        assertEquals(listOf("new sip:bob@sip.example.com", "Trying", "Ringing", "Established", "Terminated"), events)
        assertEquals("work", call.accountId)
        assertSame(call, Instance.Events.fetch(CallEventQuery()).events.single())
        assertEquals(CallEvent.RESULT_ANSWERED, call.result)
    }

    @Test
    fun refusedAndMissedCallsEndAsTheRemoteSideSays() {
        register(recorder)
        val refused = call("sip:carol@sip.example.com")
        Instance.Events.post(refused)
        RemoteSide.reject(refused, 486, "Busy Here")
        val missed = RemoteSide.call("home", "sip:dave@sip.example.org", false)
        AppStart.idle()
        RemoteSide.hangup(missed)

        assertEquals(listOf("new sip:carol@sip.example.com", "Trying", "Busy",
            "new sip:dave@sip.example.org", "IncomingTrying", "IncomingRinging", "IncomingMissed"), events)
        assertEquals("486", Instance.Calls.getInviteResponseStatusLine(refused).code)
        val query = CallEventQuery().apply { resultMask = CallEvent.RESULT_MISSED }
        assertSame(missed, Instance.Events.fetch(query).events.single())
    }

    companion object {
        const val PROVISIONING = """<provisioning><provCode>demo</provCode>
            <account id="work"><title>Work</title><username>alice</username><host>sip.example.com</host></account>
            <account id="home"><title>Home</title><username>alice2</username><host>sip.example.org</host></account></provisioning>"""
    }
}
