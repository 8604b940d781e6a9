package cz.dorvezo.libsoftphone.internal.fs;

import cz.dorvezo.ali.JNI;

import java.util.Objects;
import java.util.Optional;

public final class NativeRecordInfo {

    @JNI
    private String sha256;
    @JNI
    private String name;
    @JNI
    private int size;
    @JNI
    private String mimeType;

    @JNI
    private NativeRecordInfo() {

    }

    /**
     * Returns a SHA-256 of the record.
     */
    public String getSha256() {
        return sha256;
    }

    /**
     * Returns a name of the record.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns a size of the record.
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns a mime type of the record (if known).
     */
    public Optional<String> getMimeType() {
        // mimeType is null when the type is unknown, so it is wrapped instead of returned raw.
        return Optional.ofNullable(mimeType);
    }


    @Override
    @JNI
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NativeRecordInfo)) return false;
        NativeRecordInfo that = (NativeRecordInfo) o;
        // Equality covers all four fields, the same ones hashCode uses.
        return size == that.size &&
               Objects.equals(sha256, that.sha256) &&
               Objects.equals(name, that.name) &&
               Objects.equals(mimeType, that.mimeType);
    }

    @Override
    @JNI
    public int hashCode() {
        return Objects.hash(sha256, name, size, mimeType);
    }
}
