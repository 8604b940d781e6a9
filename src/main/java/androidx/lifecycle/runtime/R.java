package androidx.lifecycle.runtime;

public final class R {

    private R() {
        // do nothing
    }

    public static final class id {

        private id() {
            // do nothing
        }

        public static final int view_tree_lifecycle_owner = 0x7f090619;
    }
}
