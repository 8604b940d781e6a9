package cz.dorvezo.telecom

import cz.dorvezo.startup.ApplicationServices
import cz.dorvezo.startup.ServiceRuntimeLevel

@ServiceRuntimeLevel(ApplicationServices.RuntimeLevel.Persistent)
interface PhoneAccountService : ApplicationServices.Service {
	/**
	 * Provides custom implementation on PhoneAccountMode change request.
	 */
	@Throws(PhoneAccountException::class)
	fun changePhoneAccountMode(targetAccountMode: PhoneAccountMode)

	/**
	 * Determine if the implementing PhoneAccountService should be using system call UI.
	 */
	fun shouldUseSystemCallUI(): Boolean

	/**
	 * Provides custom implementation operations on PhoneAccount synchronization request.
	 */
	fun trySync()

	/**
	 * Thrown by changePhoneAccountMode when the requested mode cannot be applied.
	 */
	class PhoneAccountException : Exception {
		constructor()
		constructor(message: String?) : super(message)
		constructor(message: String?, cause: Throwable?) : super(message, cause)
		constructor(cause: Throwable?) : super(cause)
		// Passes the suppression and stack trace flags straight to the Exception constructor.
		constructor(message: String?, cause: Throwable?, enableSuppression: Boolean, writableStackTrace: Boolean)
				: super(message, cause, enableSuppression, writableStackTrace)
	}

	enum class PhoneAccountMode {
		None, SelfManaged, SystemManaged
	}
}
