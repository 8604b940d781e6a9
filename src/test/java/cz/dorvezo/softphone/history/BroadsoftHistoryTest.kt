/*
 * Runs the app against a local HTTP server that answers the account's call-log request with XML
 * rebuilt from logs on every request, so adding to logs changes what the next fetch returns. The
 * test starts the app with that server as the account's xsiUrl and four history sources. It checks
 * the rows and the filter menu, then fires the swipe-refresh listener to fetch again. The server
 * starts when the test instance is created, and stopServer closes it after each test.
 */
package cz.dorvezo.softphone.history

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import cz.dorvezo.cloudsoftphone.AppStart
import cz.dorvezo.cloudsoftphone.AppStart.idle
import cz.dorvezo.cloudsoftphone.AppStart.idleUntil
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.softphone.app.HomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The history tab of an app provisioned with the BroadSoft server's call log as its history, from the app's start,
 * with a BroadSoft XSI server on this machine that the account's xsiUrl points at.
 */
@RunWith(RobolectricTestRunner::class)
class BroadsoftHistoryTest {
    /** the server's call logs: list (placed, received, missed), name, number, time */
    private val logs = mutableListOf(
        listOf("placed", "Alice Smith", "+420111", "2026-12-10T09:00:00.000+01:00"),
        listOf("missed", "Bob Brown", "+420222", "2026-12-10T10:00:00.000+01:00"),
        listOf("received", "", "+420333", "2026-12-10T08:00:00.000+01:00"))

    /**
     * Port 0 lets the system choose a free port, which is read back through xsi.address.port in
     * the provisioning.
     */
    private val xsi = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Each request rebuilds the body with entries grouped under placed, received and missed,
        // in that order. Each callLogId is the number followed by the time, so no two entries
        // share an id.
        createContext("/com.broadsoft.xsi-actions/v2.0/user/alice/directories/CallLogs") { exchange ->
            val body = listOf("placed", "received", "missed").joinToString("", """<?xml version="1.0" encoding="UTF-8"?>
                <CallLogs xmlns="http://schema.broadsoft.com/xsi">""", "</CallLogs>") { list ->
                logs.filter { it[0] == list }.joinToString("", "<$list>", "</$list>") { (_, name, number, time) ->
                    "<callLogsEntry><countryCode>420</countryCode><phoneNumber>$number</phoneNumber><name>$name</name>" +
                        "<time>$time</time><callLogId>$number$time</callLogId></callLogsEntry>"
                }
            }.toByteArray()
            // The length is sent before the body, so it must equal the number of bytes then
            // written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stopServer() = xsi.stop(0)

    private fun ListView.rows(): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        // Every child must contain a history_item_name view, or this throws.
        return (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.history_item_name).text.toString() }
    }

    @Test
    fun historyShowsTheServersCallLogFiltersMissedAndASwipeFetchesItAnew() {
        val home = AppStart.startProvisioned("""<provisioning><provCode>demo</provCode>
            <tabOrder>keypad,history</tabOrder><initialTab>history</initialTab>
            <historySources>broadsoft:all,broadsoft:placed,broadsoft:received,broadsoft:missed</historySources>
            <account id="work"><title>Work</title><username>alice</username><password>secret</password><host>sip.example.com</host>
            <xsiUrl>http://localhost:${xsi.address.port}/com.broadsoft.xsi-actions</xsiUrl></account></provisioning>""") as HomeActivity
        val list = home.findViewById<ListView>(R.id.history_list)
        // Waits for the list to become visible before reading its rows.
        idleUntil { list.visibility == View.VISIBLE }
        // Rows are newest first across all three lists. An entry with an empty name shows its
        // number, as +420333 does.
        assertEquals(listOf("Bob Brown", "Alice Smith", "+420333"), list.rows())

        home.homeActionBarAdapter.historyFilterTextView.performClick()
        val filters = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("All", "Placed", "Received", "Missed"), (0 until filters.menu.size()).map { filters.menu.getItem(it).title.toString() })
        // Index 3 is Missed.
        shadowOf(filters).onMenuItemClickListener.onMenuItemClick(filters.menu.getItem(3))
        idle()
        assertEquals(listOf("Bob Brown"), list.rows())

        logs += listOf("missed", "Carol White", "+420444", "2026-12-10T11:00:00.000+01:00")
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Sets the refreshing state and calls the layout's private listener directly, as a swipe
        // would. idleUntil then waits for the app to clear isRefreshing.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as
            SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { !swipe.isRefreshing }
        // The Missed filter stays on after the refresh, so only the two missed entries show, the
        // newly added one first.
        assertEquals(listOf("Carol White", "Bob Brown"), list.rows())
    }
}
