/*
 * Supplies the WebChromeClient for a WebView and routes its browser-level requests into the app.
 * Popup windows get a fresh WebView that reuses this same client. Fullscreen custom views go to
 * the listener, and their callback is kept so the view can be hidden later. File picks first check
 * storage and camera permissions, then run the owner's file chooser and turn its result into a Uri
 * array. Media and geolocation prompts map to Android runtime permissions only when the library is
 * initialized and the GUI setting allows it, and console output goes to the native logging service
 * keyed by the WebView token.
 */
package cz.dorvezo.softphone.browser;

import android.Manifest;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.browser.FileChooserWebViewAdapter;
import cz.dorvezo.browser.WebViewFileChooserParams;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.browser.jni.NativeBrowserLoggingService;
import cz.dorvezo.util.FileChooser;
import cz.dorvezo.util.FileChooserOwner;
import cz.dorvezo.util.Permissions;

import java.util.ArrayList;

public class ChromeClientHandler {
    /**
     * These are asked for together before a file chooser opens, and the chooser is launched only
     * if every one of them is granted.
     */
    private static final Permission PERMISSIONS = Permission.fromStrings(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    private final ClientHandlerListener mClientHandlerListener;
    /**
     * May be null, in which case file chooser requests are declined and left to the WebView's
     * default handling.
     */
    private final FileChooserOwner mFileChooserOwner;
    private final ChromeClient mChromeClient;

    public ChromeClientHandler(@NonNull String webViewToken, @NonNull LifecycleOwner lifecycleOwner, @Nullable FileChooserOwner fileChooserOwner, @NonNull ClientHandlerListener clientHandlerListener) {
        mClientHandlerListener = clientHandlerListener;
        mFileChooserOwner = fileChooserOwner;
        mChromeClient = new ChromeClient(webViewToken, lifecycleOwner);
    }

    public WebChromeClient getWebChromeClient() {
        return mChromeClient;
    }


    /**
     * Both methods default to no-ops, so a listener overrides only the fullscreen events it cares
     * about.
     */
    public interface ClientHandlerListener {
        default void onShowCustomView(View view) {}
        default void onHideCustomView() {}
    }

    private class ChromeClient extends WebChromeClient implements DefaultLifecycleObserver {
        /**
         * Non-null exactly while a custom view is shown; it is the callback to notify when that
         * view is hidden.
         */
        private CustomViewCallback mCustomViewCallback;
        private final String mWebViewToken;

        public ChromeClient(@NonNull String webViewToken, @NonNull LifecycleOwner lifecycleOwner) {
            mWebViewToken = webViewToken;
            lifecycleOwner.getLifecycle().addObserver(this);
        }

        /**
         * Builds the popup WebView with JavaScript and multiple windows enabled and with this same
         * client, so popups opened from the popup follow the same path. The new view goes back by
         * placing it in the WebViewTransport carried by resultMsg and sending that message.
         * Returning true tells the WebView that a window was provided.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            final WebView webView = new WebView(view.getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportMultipleWindows(true);
            webView.setWebChromeClient(this);

            final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(webView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one view is active hides the current view, notifying
            // both the callback and the listener, and the new view is not shown.
            if (mCustomViewCallback != null) {
                onHideCustomView();
                return;
            }

            mCustomViewCallback = callback;
            mClientHandlerListener.onShowCustomView(view);
        }

        @Override
        public void onHideCustomView() {
            // Notifies the WebView once and clears the stored callback so a later show starts
            // fresh; the listener is told to hide even when nothing was showing.
            if (mCustomViewCallback != null) {
                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
            }

            mClientHandlerListener.onHideCustomView();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning false lets the WebView handle the request itself; returning true, below,
            // commits to calling filePathCallback later.
            if (mFileChooserOwner == null) {
                return false;
            }

            PERMISSIONS.request(result -> {
                if (!result.allGranted()) {
                    // Passing null reports a cancelled pick, which is also how an error, a null
                    // result or an unknown chooser result ends.
                    filePathCallback.onReceiveValue(null);
                    return;
                }

                // Copies only the accept types, mode and title from the WebView params into the
                // chooser's own parameter type.
                final WebViewFileChooserParams fileChooser = new WebViewFileChooserParams(
                        fileChooserParams.getAcceptTypes(),
                        fileChooserParams.getMode(),
                        fileChooserParams.getTitle()
                );
                FileChooserWebViewAdapter.launchFileChooserForWebView(mFileChooserOwner.getFileChooser(), fileChooserResult -> {
                    if (fileChooserResult == null) {
                        filePathCallback.onReceiveValue(null);
                    } else if (fileChooserResult instanceof FileChooser.Result.Error) {
                        filePathCallback.onReceiveValue(null);
                    } else if (fileChooserResult instanceof FileChooser.Result.Success.Single) {
                        final FileChooser.Result.Success.Single singleChooserResult = (FileChooser.Result.Success.Single) fileChooserResult;
                        filePathCallback.onReceiveValue(new Uri[]{singleChooserResult.getUri()});
                    } else if (fileChooserResult instanceof FileChooser.Result.Success.Multiple) {
                        final FileChooser.Result.Success.Multiple multipleChooserResults = (FileChooser.Result.Success.Multiple) fileChooserResult;
                        // Example: two picked files give a Uri array of length two, in list order.
                        filePathCallback.onReceiveValue(multipleChooserResults.getUris().toArray(new Uri[0]));
                    } else {
                        filePathCallback.onReceiveValue(null);
                    }
                }, fileChooser);
            });

            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Runtime prompts are shown only when the library instance exists and the GUI setting
            // allows WebView permissions; otherwise the base class handles the request.
            if (Instance.isInitialized() && GuiContext.instance().allowWebViewPermissions.get()) {
                final Permission permissionRequest = Permission.fromStrings(getPermissionList(request));
                permissionRequest.request(new OnPermissionResult() {
                    // Guards the WebView request so it is granted or denied at most once, even if
                    // this result callback fires again.
                    boolean requestProcessed = false;

                    @Override
                    public void onPermission(@NonNull AggregatePermissionResult result) {
                        if (requestProcessed) {
                            return;
                        }

                        if (!result.allGranted()) {
                            // Deny permissions if not all of them were granted
                            request.deny();
                            requestProcessed = true;
                            return;
                        }

                        // When every result is granted but the combined permission does not yet
                        // report granted, the request stays unanswered and a later callback may
                        // still settle it.
                        if (permissionRequest.isGranted()) {
                            // Grants every resource the page asked for, not only those mapped to
                            // Android permissions.
                            request.grant(request.getResources());
                            requestProcessed = true;
                        }
                    }
                });
            } else {
                super.onPermissionRequest(request);
            }
        }

        /**
         * Maps WebView media resources to Android permissions: audio capture becomes RECORD_AUDIO
         * and video capture becomes CAMERA, and any other resource adds nothing. Example: a
         * request for audio then video yields [RECORD_AUDIO, CAMERA].
         */
        private ArrayList<String> getPermissionList(PermissionRequest request) {
            final ArrayList<String> permissionList = new ArrayList<>();
            for (String resource : request.getResources()) {
                switch (resource) {
                    case PermissionRequest.RESOURCE_AUDIO_CAPTURE: {
                        permissionList.add(Manifest.permission.RECORD_AUDIO);
                        break;
                    }
                    case PermissionRequest.RESOURCE_VIDEO_CAPTURE: {
                        permissionList.add(Manifest.permission.CAMERA);
                        break;
                    }
                }
            }

            return permissionList;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (Instance.isInitialized() && GuiContext.instance().allowWebViewPermissions.get()) {
                // The origin is allowed only if every location permission is granted, and passing
                // false for retain means the WebView does not keep the decision.
                Permissions.LOCATION.request(
                        result -> callback.invoke(origin, result.allGranted(), false));
            } else {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Forwards the level, source, line and text, tagged with this WebView's token. A true
            // result marks the message handled so the WebView does not log it again; otherwise the
            // default behaviour applies.
            final boolean isLoggedIn = NativeBrowserLoggingService.log(
                    mWebViewToken,
                    NativeBrowserLoggingService.LogLevel.fromWebViewLevel(consoleMessage.messageLevel()),
                    consoleMessage.sourceId(),
                    consoleMessage.lineNumber(),
                    consoleMessage.message()
            );

            if (isLoggedIn) {
                return true;
            }

            return super.onConsoleMessage(consoleMessage);
        }
    }
}
