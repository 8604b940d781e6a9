package cz.dorvezo.libsoftphone.filestorage;

import android.os.FileObserver;

/**
 * What happened to an observed file.
 */
public enum FileEvent {
	ACCESS(FileObserver.ACCESS),
	MODIFY(FileObserver.MODIFY),
	ATTRIB(FileObserver.ATTRIB),
	CLOSE_WRITE(FileObserver.CLOSE_WRITE),
	CLOSE_NOWRITE(FileObserver.CLOSE_NOWRITE),
	OPEN(FileObserver.OPEN),
	DELETE_SELF(FileObserver.DELETE_SELF);

	private final int mMask;

	FileEvent(int mask) {
		mMask = mask;
	}

	/**
	 * @return the event of a FileObserver event code, or null when it is none of these
	 */
	static FileEvent fromFileObserverEvent(int event) {
		for (FileEvent fileEvent : values())
			if ((event & FileObserver.ALL_EVENTS) == fileEvent.mMask)
				return fileEvent;
		return null;
	}
}
