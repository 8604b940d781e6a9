/*
 * A fragment that shows one web-view tab whose settings all come from a WebTabUseCase stored in
 * its arguments and read in onAttach. onCreateView builds a WebViewOwner from values chosen per
 * use case (base URL, IPC use case, badge address, IPC permission), connects the toolbar buttons
 * to it, installs it in the container and then hands it any pending URL command. The owner reports
 * URL changes and errors back through callbacks, and an error replaces the web container with an
 * error panel. Because mWebViewOwner exists only after onCreateView, the callbacks that can come
 * earlier check that it is initialized first.
 */
package cz.dorvezo.softphone.browser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import cz.dorvezo.browser.UrlCommandService
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.WebTabFragmentBinding
import cz.dorvezo.libsoftphone.badge.BadgeAddress
import cz.dorvezo.libsoftphone.badge.BadgeChannel
import cz.dorvezo.softphone.app.ContactPickerOwner
import cz.dorvezo.softphone.app.HomeFragment
import cz.dorvezo.softphone.app.IntentDispatchingActivity
import cz.dorvezo.softphone.browser.data.BrowserError
import cz.dorvezo.softphone.browser.data.WebTabUseCase
import cz.dorvezo.softphone.browser.data.WebTabUseCase.*
import cz.dorvezo.softphone.browser.data.getNetworkErrorDescription
import cz.dorvezo.softphone.browser.data.getOtherErrorDescription
import cz.dorvezo.softphone.browser.data.getSslErrorDescription
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase
import cz.dorvezo.softphone.browser.ipc.mediator.IPCScope
import cz.dorvezo.softphone.content.SoftphoneGuiContext
import cz.dorvezo.softphone.util.Utils
import cz.dorvezo.util.FileChooserOwner

class WebTabFragment : HomeFragment() {
    private lateinit var mBinding: WebTabFragmentBinding
    /**
     * Set once in onAttach; each helper below switches on it over all six values.
     */
    private lateinit var mUseCase: WebTabUseCase
    /**
     * Created in onCreateView, so it is not available before the view exists.
     */
    private lateinit var mWebViewOwner: WebViewOwner

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A fragment built without create(), or given an argument that is not a WebTabUseCase,
        // fails here with IllegalArgumentException. This means the later lookups never see an
        // unset use case.
        val useCase = arguments?.getSerializable(EXTRA_USE_CASE) as? WebTabUseCase
            ?: throw IllegalArgumentException("Error: missing web view manager type")

        mUseCase = useCase
    }

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        // Without this call, the options-menu callbacks below are not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mBinding = WebTabFragmentBinding.inflate(layoutInflater, container, false)
        // If the activity is not an IntentDispatchingActivity, this is null and both casts below
        // pass null. If it is one but does not implement ContactPickerOwner or FileChooserOwner,
        // the matching cast throws ClassCastException.
        val activity = requireActivity() as? IntentDispatchingActivity
        mWebViewOwner = WebViewOwner(
            requireActivity(),
            activity as ContactPickerOwner?,
            activity as FileChooserOwner?,
            viewLifecycleOwner,
            WebViewOwner.Scope(
                managerId = mUseCase.name,
                baseUrl = getWebViewBaseUrl(),
                ipcUseCase = getIPCUseCase(),
                badgeAddress = getBadgeAddress(),
                networkScope = IPCScope.Dorvezo,
                allowIpc = getAllowIpc(),
            ),
            onUrlChanged = { url ->
                mBinding.url.text = url
            },
            onError = { error ->
                displayErrorLayout(error)
            },
            onErrorCleared = {
                hideErrorLayout()
            },
        )

        // The debug overlay is always hidden for this tab.
        mBinding.debugOverlay.visibility = View.GONE

        mBinding.backButton.setOnClickListener {
            mWebViewOwner.tryHandleBackPressed()
        }

        mBinding.forwardButton.setOnClickListener {
            mWebViewOwner.tryHandleForwardPressed()
        }

        // The base URL is read again from settings on each press, so a changed setting takes
        // effect without recreating the fragment.
        mBinding.homeButton.setOnClickListener {
            val webViewBaseUrl = getWebViewBaseUrl()
            mWebViewOwner.loadUrl(webViewBaseUrl)
        }

        // The owner is installed before the pending command is replayed, so the command acts on a
        // web view that is already attached.
        mWebViewOwner.installTo(mBinding.webViewContainer)
        getUrlCommand().ifPresent { command ->
            mWebViewOwner.handleUrlCommand(command)
        }

        return mBinding.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.browser_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Visibility is recomputed each time the menu is prepared, so it follows the current IPC
        // and traffic-logging settings.
        menu.findItem(R.id.menu_browser_share_logs).isVisible = allowExportLogs
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_browser_share_logs -> {
                mWebViewOwner.exportLogs()
                true
            }

            // Despite its id, this item reloads the current page, while the home button loads the
            // base URL.
            R.id.menu_browser_home -> {
                mWebViewOwner.reload()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun displayErrorLayout(error: BrowserError) {
        mBinding.webViewErrorContainer.visibility = View.VISIBLE
        mBinding.webViewContainer.visibility = View.GONE
        // The message text comes from use-case extension functions, so each tab can word the same
        // error its own way.
        mBinding.webViewErrorMessage.text = when (error) {
            BrowserError.NoInternet -> mUseCase.getNetworkErrorDescription(requireContext())
            is BrowserError.SSLError -> mUseCase.getSslErrorDescription(requireContext())
            BrowserError.Other -> mUseCase.getOtherErrorDescription(requireContext())
        }

        // Network and other errors show Retry, which hides the panel and reloads. SSL errors show
        // Continue instead, which hides the panel and calls proceed on the handler carried by the
        // error. If that handler is null, Continue only hides the panel.
        when (error) {
            is BrowserError.NoInternet,
            BrowserError.Other -> {
                mBinding.apply {
                    webViewSslErrorContinueButton.visibility = View.GONE
                    webViewErrorRetryButton.visibility = View.VISIBLE
                    webViewErrorRetryButton.setOnClickListener {
                        hideErrorLayout()
                        mWebViewOwner.reload()
                    }
                }
            }

            is BrowserError.SSLError -> {
                mBinding.apply {
                    webViewErrorRetryButton.visibility = View.GONE
                    webViewSslErrorContinueButton.visibility = View.VISIBLE
                    webViewSslErrorContinueButton.setOnClickListener {
                        hideErrorLayout()
                        error.handler?.proceed()
                    }
                }
            }
        }
    }

    private fun hideErrorLayout() {
        mBinding.webViewErrorContainer.visibility = View.GONE
        mBinding.webViewContainer.visibility = View.VISIBLE
    }

    /**
     * The URL setting is picked per use case, then passed through Utils.replaceUrlParameters
     * before use.
     */
    private fun getWebViewBaseUrl(): String {
        return when (mUseCase) {
            TogetherConference -> SoftphoneGuiContext.instance().conferencingUIHost.get()
            LinkupMessaging -> SoftphoneGuiContext.instance().linkupMessagingUIHost.get()
            Browser -> SoftphoneGuiContext.instance().customTabUrl.get()
            QuickDial -> SoftphoneGuiContext.instance().quickdialTabUrl.get()
            History -> SoftphoneGuiContext.instance().historyTabUrl.get()
            Contacts -> SoftphoneGuiContext.instance().contactsTabUrl.get()
        }.let { Utils.replaceUrlParameters(it) }
    }

    private fun getBadgeAddress(): BadgeAddress {
        return when (mUseCase) {
            // The conference tab reports under the same badge channel as messaging.
            TogetherConference -> BadgeChannel.LinkupMessaging().address
            LinkupMessaging -> BadgeChannel.LinkupMessaging().address
            Browser -> BadgeChannel.Browser().address
            QuickDial -> BadgeChannel.QuickDial().address
            History -> BadgeChannel.Calls().address
            Contacts -> BadgeChannel.Contacts().address
        }
    }

    /**
     * Only the conferencing and messaging tabs get their own IPC use case; the other four share
     * General.
     */
    private fun getIPCUseCase(): ManagerUsecase {
        return when (mUseCase) {
            TogetherConference -> ManagerUsecase.Conferencing
            LinkupMessaging -> ManagerUsecase.Messaging
            Browser -> ManagerUsecase.General
            QuickDial -> ManagerUsecase.General
            History -> ManagerUsecase.General
            Contacts -> ManagerUsecase.General
        }
    }

    /**
     * Conferencing and messaging always allow IPC. The other four all follow the single
     * allowIPCInCustomTab setting.
     */
    private fun getAllowIpc(): Boolean {
        return when (mUseCase) {
            TogetherConference -> true
            LinkupMessaging -> true
            Browser -> SoftphoneGuiContext.instance().allowIPCInCustomTab.get()
            QuickDial -> SoftphoneGuiContext.instance().allowIPCInCustomTab.get()
            History -> SoftphoneGuiContext.instance().allowIPCInCustomTab.get()
            Contacts -> SoftphoneGuiContext.instance().allowIPCInCustomTab.get()
        }
    }

    /**
     * True only when IPC is allowed and sipTrafficLogging is on. For example, a Contacts tab with
     * allowIPCInCustomTab false gives false whatever the logging setting is.
     */
    private val allowExportLogs: Boolean
        get() {
            if (getAllowIpc()) {
                return SoftphoneGuiContext.instance().sipTrafficLogging.get()
            }
            return false
        }

    /**
     * Resizing keeps the web content visible above the soft keyboard.
     */
    override fun getSoftInputMode(): Int = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    /**
     * Before the view exists, this defers to the base class. Afterwards, the web view consumes the
     * press when tryHandleBackPressed returns true, and otherwise the base class handles it.
     */
    override fun onBackPressed(): Boolean {
        if (!::mWebViewOwner.isInitialized) return super.onBackPressed()
        return if (!mWebViewOwner.tryHandleBackPressed()) {
            super.onBackPressed()
        } else {
            true
        }
    }

    /**
     * The base class always sees the command. The web view gets it only once the owner exists;
     * before that, onCreateView replays whatever getUrlCommand returns.
     */
    override fun onUrlCommand(command: UrlCommandService.URLCommand) {
        super.onUrlCommand(command)
        if (!::mWebViewOwner.isInitialized) return
        mWebViewOwner.handleUrlCommand(command)
    }

    /**
     * Tells the owner the tab lost selection, but only if the view has already been created.
     */
    override fun onDeselected() {
        super.onDeselected()
        if (!::mWebViewOwner.isInitialized) return
        mWebViewOwner.onUnselected()
    }

    companion object {
        private const val EXTRA_USE_CASE = "extra_use_case"

        /**
         * Factory that stores the use case as a Serializable argument, which is what onAttach
         * reads back.
         */
        @JvmStatic
        fun create(useCase: WebTabUseCase): WebTabFragment {
            return WebTabFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(EXTRA_USE_CASE, useCase)
                }
            }
        }
    }
}
