package cz.dorvezo.softphone.browser.jni;

import android.webkit.ConsoleMessage;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPC;

/**
 * The engine's log of the web apps' consoles; the log of a web view can be exported through its
 * {@link cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator}.
 */
public final class NativeBrowserLoggingService
{
	private NativeBrowserLoggingService()
	{
	}

	public enum LogLevel
	{
		Debug,
		Info,
		Warning,
		Error;

		@NonNull
		public static LogLevel fromWebViewLevel(@NonNull ConsoleMessage.MessageLevel level)
		{
			switch (level)
			{
				case DEBUG:
					return Debug;
				case WARNING:
					return Warning;
				case ERROR:
					return Error;
				default:
					return Info;
			}
		}
	}

	/**
	 * Logs a line of the console of the web view {@code webViewToken}.
	 *
	 * @return whether the engine took the line
	 */
	@JNI
	public static boolean log(@NonNull String webViewToken, @NonNull LogLevel level, String source, int line, String message)
	{
		return NativeIPC.log(webViewToken, level.name(), source, line, message);
	}
}
