/*
 * Connects a native IPC mediator to the Java side for one WebView. The constructor captures the
 * scope's capability list and an outgoing-message sink, then sets up the native object. receive
 * passes incoming messages to native code, and native code replies through send. Most native
 * callbacks find the first capability of the matching interface in the list and delegate to it,
 * doing nothing when none is present. The contact picker instead cancels its callback, and the
 * performance profile query requires a DeviceInfo capability.
 */
package cz.dorvezo.softphone.browser.ipc.jni;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Deserializer;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.badge.NativeBadgeManager;
import cz.dorvezo.libsoftphone.callback.NativeHandle;
import cz.dorvezo.softphone.browser.ipc.data.DevicePerformanceProfile;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;
import cz.dorvezo.softphone.browser.ipc.data.NoAppToOpenFileException;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorScope;
import cz.dorvezo.softphone.contact.NativeContactsCallback;
import cz.dorvezo.softphone.contact.NativeContactsContract;
import cz.dorvezo.softphone.message.data.FileHandlingStrategy;

import java.util.List;
import java.util.function.Consumer;

/**
 * Bridge to the native IPC mediator. Methods annotated with @JNI are either
 * implemented in native code or called from it, so their names and signatures
 * must match the native side.
 */
public class NativeIPCMediator extends Pointer
{
    private final List<IPCCapability> mIPCCapabilities;
    private final Consumer<String> mSender;

    public NativeIPCMediator(@NonNull IPCMediatorScope ipcMediatorScope, @NonNull Consumer<String> sender)
    {
        // The fields are set before construct so they are already in place when the native side is
        // set up.
        mIPCCapabilities = ipcMediatorScope.getIPCCapabilities();
        mSender = sender;

        // An absent badge address is passed as null, which matches the nullable parameter of
        // construct.
        construct(
                ipcMediatorScope.getWebViewToken(),
                ipcMediatorScope.getManagerUsecase(),
                NativeBadgeManager.NativeBadgeAddress.fromBadgeAddress(ipcMediatorScope.getBadgeAddress().orElse(null))
        );
    }

    @JNI
    private void construct(@NonNull String webViewToken, @NonNull ManagerUsecase managerUsecase, @Nullable NativeBadgeManager.NativeBadgeAddress badgeAddress) {
        NativeIPC.construct(this, webViewToken, managerUsecase, badgeAddress);
    }

    /**
     * Entry point for messages arriving from the web side; they go straight to the native
     * mediator.
     */
    @JNI
    public void receive(@NonNull String message) {
        NativeIPC.receive(this, message);
    }

    /**
     * Called by native code to deliver an outgoing message through the sender given to the
     * constructor.
     */
    @JNI
    private void send(@NonNull String message)
    {
        mSender.accept(message);
    }

    @JNI
    private DevicePerformanceProfile getPerformanceProfile()
    {
        // Uses the first DeviceInfo capability; if the list has none, get throws
        // NoSuchElementException back to the caller.
        return ((IPCCapability.DeviceInfo) mIPCCapabilities.stream()
                .filter(IPCCapability.DeviceInfo.class::isInstance)
                .findFirst()
                .get())
                .getPerformanceProfile();
    }

    @JNI
    private void onJoiningConference()
    {
        mIPCCapabilities.stream()
                .filter(IPCCapability.Conferencing.class::isInstance)
                .findFirst()
                .ifPresent(conferencingService -> ((IPCCapability.Conferencing) conferencingService).onJoiningConference());
    }

    /**
     * Asks the native mediator to leave the conferencing room.
     */
    @JNI
    public void leaveConferencingRoom() {
        NativeIPC.leaveConferencingRoom(this);
    }

    @JNI
    private void onLeavingConference()
    {
        mIPCCapabilities.stream()
                .filter(IPCCapability.Conferencing.class::isInstance)
                .findFirst()
                .ifPresent(conferencingService -> ((IPCCapability.Conferencing) conferencingService).onLeavingConference());
    }

    @JNI
    private void onOpenURL(@NonNull String urlString)
    {
        mIPCCapabilities.stream()
                .filter(IPCCapability.UrlHandling.class::isInstance)
                .findFirst()
                .ifPresent(urlHandlingService -> ((IPCCapability.UrlHandling) urlHandlingService).onOpenURL(Uri.parse(urlString)));
    }

    @JNI
    private void onOpenContactPicker(@NonNull NativeContactsContract contact,
            @NonNull NativeContactsCallback callback)
    {
        // Without a ContactSelect capability, the selection is reported as cancelled and
        // try-with-resources closes the callback even if the cancel call throws. With one, the
        // capability receives the contact and the callback.
        mIPCCapabilities.stream()
                .filter(IPCCapability.ContactSelect.class::isInstance)
                .findFirst()
                .ifPresentOrElse(
                        (contactSelectHandlingService) -> ((IPCCapability.ContactSelect) contactSelectHandlingService).onContactSelect(contact, callback),
                        () -> {
                            try (callback) {
                                callback.onSelectionCanceled();
                            }
                        }
                );
    }

    @JNI
    private void onAppReset()
    {
        mIPCCapabilities.stream()
                .filter(IPCCapability.AppReset.class::isInstance)
                .findFirst()
                .ifPresent((appResetService) -> ((IPCCapability.AppReset) appResetService).onResetApp());
    }

    @JNI
    private void onOpenFile(@NonNull Deserializer deserializer,
            @NonNull IPCFileOpenDescriptor fileOpenDescriptor, @NonNull FileHandlingStrategy fileHandlingStrategy)
    {
        // The deserializer, descriptor and strategy pass unchanged to the first OpenFile
        // capability; with none, the request is dropped.
        mIPCCapabilities.stream()
                .filter(IPCCapability.OpenFile.class::isInstance)
                .findFirst()
                .ifPresent((openFileService) -> {
                    try {
                        ((IPCCapability.OpenFile) openFileService).onOpenFile(deserializer, fileOpenDescriptor, fileHandlingStrategy);
                    } catch (NoAppToOpenFileException e) {
                        // No app found to open the file
                    }
                });
    }

    @JNI
    private void onSelectFiles(@NonNull String[] mimeTypes, int selectMode,
            @NonNull NativeFileSelectionResultCallback callback)
    {
        // mimeTypes and selectMode pass through unchanged; with no SelectFiles capability, this
        // method never invokes the callback.
        mIPCCapabilities.stream()
                .filter(IPCCapability.SelectFiles.class::isInstance)
                .findFirst()
                .ifPresent((selectFilesService) -> ((IPCCapability.SelectFiles) selectFilesService).onSelectFiles(mimeTypes, selectMode, callback));
    }

    /**
     * Starts a native log export and returns its handle, passing the callback to the native side.
     */
    @JNI
    public NativeHandle exportLogs(@NonNull NativeExportLogsResultCallback callback) {
        return NativeIPC.exportLogs(this, callback);
    }
}
