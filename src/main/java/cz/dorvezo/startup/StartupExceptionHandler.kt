/*
 * Shows a full-screen error page when startup fails, then ends the process. onStartupException
 * packs the exception's message, its printed stack trace, the current embryo state and optional
 * extra text into an intent, starts this activity in a fresh task, and then throws the exception
 * again. If it is already running in a process whose name ends with ":startup_error", it skips the
 * launch and only rethrows, which stops a handler failure from relaunching the handler. onCreate
 * reads the same extra keys back, fills the views, tiles a caution background, and wires the
 * button to exit the process.
 */
package cz.dorvezo.startup

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Shader
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import cz.dorvezo.drawable.TileDrawable
import cz.dorvezo.gui.R
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Exception handler that is supposed to be launch when [StartupException] is thrown during startup.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.Morula)
public class StartupExceptionHandler : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any extra may be absent, which gives null. A null title or message leaves its TextView
        // empty.
        val intent = getIntent()
        val errorTitle = intent.getStringExtra(KEY_EXCEPTION_TITLE)
        val errorMessage = intent.getStringExtra(KEY_EXCEPTION_STACKTRACE)
        val embryoState = intent.getStringExtra(KEY_EMBRYO_STATE)
        val additionalInfo = intent.getStringExtra(KEY_ADDITIONAL_INFO)

        setContentView(R.layout.startup_error_activity_layout)

        val errorActivityRoot: ConstraintLayout = findViewById(R.id.startup_error_activity_root)
        val errorActivityTitle: TextView = findViewById(R.id.startup_error_activity_title)
        val errorActivityMessage: TextView = findViewById(R.id.startup_error_activity_message)
        val errorActivityEmbryoState: TextView = findViewById(R.id.startup_error_embryo_state)
        val errorButton: Button = findViewById(R.id.startup_error_activity_button)

        // Wraps the caution_gradient drawable in TileDrawable with REPEAT tiling, so the pattern
        // can fill the whole root layout.
        errorActivityRoot.background = TileDrawable(
            ContextCompat.getDrawable(this, cz.dorvezo.gui.R.drawable.caution_gradient),
            Shader.TileMode.REPEAT,
        )
        errorActivityTitle.text = errorTitle
        errorActivityMessage.text = errorMessage
        // With state "Created" and info "disk full", the text reads "Embryo state: Created", a
        // line break, then "disk full". A missing state is appended as the text "null".
        errorActivityEmbryoState.text = buildString {
            append("Embryo state: ")
            append(embryoState)
            if (additionalInfo != null) {
                appendLine()
                append(additionalInfo)
            }
        }

        // Exits the whole runtime with status 0, rather than finishing the activity.
        errorButton.setOnClickListener { Runtime.getRuntime().exit(0) }
    }

    public companion object {
        /**
         * These keys must match between onStartupException, which writes the extras, and onCreate,
         * which reads them.
         */
        private const val KEY_EXCEPTION_TITLE = "startup_exception_title"
        private const val KEY_EXCEPTION_STACKTRACE = "startup_exception_stacktrace"
        private const val KEY_EMBRYO_STATE = "startup_embryo_state"
        private const val KEY_ADDITIONAL_INFO = "startup_additional_info"

        public fun onStartupException(context: Context, exception: Throwable, additionalInfo: String? = null) {
            // crashThisProcess always throws, so in this case nothing below runs.
            if (isStartupExceptionHandler(context)) {
                crashThisProcess(exception)
            }

            val i = Intent(context, StartupExceptionHandler::class.java)
            // NEW_TASK lets a non-Activity context start the activity. CLEAR_TASK removes whatever
            // activities the task already held.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.putExtra(KEY_EXCEPTION_TITLE, exception.localizedMessage)
            val exceptionStacktrace = StringWriter().apply {
                exception.printStackTrace(PrintWriter(this))
            }.toString()
            i.putExtra(KEY_EXCEPTION_STACKTRACE, exceptionStacktrace)
            // Before a blastocyst exists (it failed to start) the embryo is still a Morula
            i.putExtra(KEY_EMBRYO_STATE, runCatching { Embryo.startupHandler.lifecycle.currentState.name }.getOrDefault(StartupLifecycle.State.Morula.name))
            if (additionalInfo != null) {
                i.putExtra(KEY_ADDITIONAL_INFO, additionalInfo)
            }

            context.startActivity(i)

            crashThisProcess(exception)
        }

        /**
         * Returns false when no ActivityManager is available or the process list is null.
         * Otherwise it matches this pid against the running processes by name suffix.
         */
        public fun isStartupExceptionHandler(context: Context): Boolean {
            val myPid = Process.myPid()
            val am = ContextCompat.getSystemService(context, ActivityManager::class.java) ?: return false
            return am.runningAppProcesses?.any {
                it.pid == myPid && it.processName.endsWith(":startup_error")
            } ?: false
        }

        /**
         * The synchronous throw unwinds the caller at once. The posted copy rethrows the same
         * throwable later on the main looper, so it still arrives there even if a caller catches
         * the first throw.
         */
        private fun crashThisProcess(throwable: Throwable) {
            Handler(Looper.getMainLooper()).post { throw throwable }
            throw throwable
        }
    }
}
