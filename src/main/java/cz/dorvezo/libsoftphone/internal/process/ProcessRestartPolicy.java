package cz.dorvezo.libsoftphone.internal.process;

/**
 * Whether the service of a privilege is started again when the system killed the app's process.
 */
public enum ProcessRestartPolicy {
	/**
	 * Among Privilege's constants, only PhoneCall uses AttemptRestart.
	 */
	AttemptRestart,
	NoRestart
}
