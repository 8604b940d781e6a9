package cz.dorvezo.libsoftphone.internal.process;

/**
 * What a foreground service lets the process do while the app is in the background.
 */
public enum Privilege {
	/** a call goes on: the service is started again when the process was killed */
	PhoneCall(ProcessRestartPolicy.AttemptRestart),
	/**
	 * Microphone and Location services are not started again after the process is killed.
	 */
	Microphone(ProcessRestartPolicy.NoRestart),
	Location(ProcessRestartPolicy.NoRestart);

	private final ProcessRestartPolicy mRestartPolicy;

	Privilege(ProcessRestartPolicy restartPolicy) {
		mRestartPolicy = restartPolicy;
	}

	public ProcessRestartPolicy getRestartPolicy() {
		return mRestartPolicy;
	}
}
