package cz.dorvezo.softphone.browser.ipc.mediator;

import android.net.Uri;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.browser.ipc.data.DevicePerformanceProfile;
import cz.dorvezo.softphone.browser.ipc.data.NoAppToOpenFileException;
import cz.dorvezo.softphone.browser.ipc.jni.IPCFileOpenDescriptor;
import cz.dorvezo.softphone.browser.ipc.jni.NativeFileSelectionResultCallback;
import cz.dorvezo.softphone.contact.NativeContactsCallback;
import cz.dorvezo.softphone.contact.NativeContactsContract;
import cz.dorvezo.softphone.message.data.FileHandlingStrategy;

import java.io.InputStream;

/**
 * Something the app does for a web app when the web app asks through the
 * {@link cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator}.
 */
public interface IPCCapability
{
	interface DeviceInfo extends IPCCapability
	{
		@NonNull
		DevicePerformanceProfile getPerformanceProfile();
	}

	interface Conferencing extends IPCCapability
	{
		void onJoiningConference();

		void onLeavingConference();
	}

	interface UrlHandling extends IPCCapability
	{
		void onOpenURL(@NonNull Uri uri);
	}

	interface ContactSelect extends IPCCapability
	{
		void onContactSelect(@NonNull NativeContactsContract contract, @NonNull NativeContactsCallback callback);
	}

	interface AppReset extends IPCCapability
	{
		void onResetApp();
	}

	interface OpenFile extends IPCCapability
	{
		void onOpenFile(@NonNull InputStream inputStream, @NonNull IPCFileOpenDescriptor fileInfo,
				@NonNull FileHandlingStrategy handlingStrategy) throws NoAppToOpenFileException;
	}

	interface SelectFiles extends IPCCapability
	{
		/**
		 * @param maxFileCount the most files the web app takes; 1 for a single file
		 */
		void onSelectFiles(@NonNull String[] mimeTypes, int maxFileCount, @NonNull NativeFileSelectionResultCallback callback);
	}
}
