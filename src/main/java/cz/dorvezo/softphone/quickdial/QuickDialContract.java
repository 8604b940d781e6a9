/*
 * Defines the keys under which a quick dial item's contact data is stored, along with value types
 * that read that data from a QuickDialItem and write it back. Setup is an immutable snapshot made
 * through its Builder or read with getFrom. applyTo writes a Setup into an item by first blanking
 * the stored fields and then merging each value with GUI merge attributes. Image wraps the URI of
 * a saved portrait file and splits its name into the id and extension that are stored.
 * AssociatedAccount pairs an account with the scopes (BLF, calls) it is used for, and those scopes
 * decide whether a BLF entry under the "qd" prefix is added or removed for the item.
 */
package cz.dorvezo.softphone.quickdial;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.blf.BlfHelpers;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.AccountExt.AccountInfo;
import cz.dorvezo.util.Types;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public interface QuickDialContract {

    String EDITABLE = "editable";
    String READ_ONLY = "readOnly";
    String POSITION = "pos";
    String POSITION_FRONT = "front";
    String POSITION_BACK = "back";
    String IMPORTED = "imported";
    /**
     * The keys from URI through IMPORTED are the stored values that clearSetup blanks and applyTo
     * refills, except LABEL, which neither of them touches.
     */
    String ID = "id";
    String URI = "uri";
    String DISPLAY_NAME = "displayName";
    String LABEL = "label";
    String PORTRAIT_EXT = "portraitExt";
    String PORTRAIT = "portrait";
    String ASSOCIATED_ACCOUNT = "associatedAccount";
    String USES_ASSOCIATED_ACCOUNT_FOR_CALLS = "usesAssociatedAccountForCalls";
    String ITEM = "item";
    String INTENT_EXTRA_QUICKDIAL = "quickdial";

     /**
      * Instances come only from Builder, because the constructor is private; getFrom and toBuilder
      * also go through Builder.
      */
     class Setup {

        public final String uri;
        public final String displayName;
        public final Image image;
        public final AssociatedAccount associatedAccount;
        public final boolean isImported;

        private Setup(@NonNull String uri,
                      @NonNull String displayName,
                      @Nullable Image image,
                      @Nullable AssociatedAccount associatedAccount,
                      boolean isImported) {

            this.uri = uri;
            this.displayName = displayName;
            this.image = image;
            this.associatedAccount = associatedAccount;
            this.isImported = isImported;
        }

        /**
         * The fields are blanked first, so anything this setup lacks ends up as an empty string
         * rather than an older value. For example, with a null image, PORTRAIT and PORTRAIT_EXT
         * stay "", and with no account, ASSOCIATED_ACCOUNT and USES_ASSOCIATED_ACCOUNT_FOR_CALLS
         * both stay "".
         */
        public void applyTo(@NonNull QuickDialItem quickDialItem) {
            // This must run before the new URI is merged, because clearSetup reads the item's
            // current URI and account to remove the old BLF entry.
            clearSetup(quickDialItem);

            quickDialItem.mergeValue(URI, uri, MergeableNodeAttributes.gui());
            quickDialItem.mergeValue(DISPLAY_NAME, displayName, MergeableNodeAttributes.gui());

            if (image != null) {
                quickDialItem.mergeValue(PORTRAIT, image.getFileId(), MergeableNodeAttributes.gui());
                quickDialItem.mergeValue(PORTRAIT_EXT, image.getFileExtension(), MergeableNodeAttributes.gui());
            }

            if (associatedAccount != null) {
                quickDialItem.mergeValue(ASSOCIATED_ACCOUNT, associatedAccount.account.getId(), MergeableNodeAttributes.gui());

                // BLF registration uses the new URI and account id. Without the Blf scope, any
                // entry for this item, URI and account is removed instead.
                if (associatedAccount.hasScope(AssociatedAccount.Scope.Blf)) {
                    BlfHelpers.addBlfUri("qd", quickDialItem.getId(), uri, associatedAccount.account.getId());
                } else {
                    BlfHelpers.removeBlfUri("qd", quickDialItem.getId(), uri, associatedAccount.account.getId());
                }

                // The calls flag is stored in string form. requireNonNull throws if Types.toString
                // returns null.
                quickDialItem.mergeValue(USES_ASSOCIATED_ACCOUNT_FOR_CALLS, Objects.requireNonNull(Types.toString(associatedAccount.hasScope(AssociatedAccount.Scope.Calls))), MergeableNodeAttributes.gui());
            }

            // IMPORTED is written every time, including when it is false, unlike the optional
            // portrait and account keys.
            quickDialItem.mergeValue(IMPORTED, Objects.requireNonNull(Types.toString(isImported)), MergeableNodeAttributes.gui());

        }

        /**
         * Image and account come back as null when the portrait file has no storage URI or the
         * stored account id matches no account. Passing the result to applyTo rewrites the values
         * that could be read back.
         */
        public static @NonNull Setup getFrom(@NonNull QuickDialItem quickDialItem) {
            return new Builder()
                    .setUri(quickDialItem.getUri())
                    .setDisplayName(quickDialItem.getDisplayName())
                    .setImage(getImage(quickDialItem))
                    .setAccount(getAssociatedAccount(quickDialItem))
                    .setImported(quickDialItem.isImported())
                    .build();
        }

        /**
         * A Setup is built here only to reach the private clearSetup. Its own field values play no
         * part, because clearSetup reads everything from the item.
         */
        public static void clearFor(@NonNull QuickDialItem quickDialItem) {
            getFrom(quickDialItem).clearSetup(quickDialItem);
        }

        /**
         * The Image and AssociatedAccount instances are shared with the new builder, not
         * duplicated.
         */
        public Builder toBuilder() {
            return new Builder()
                    .setUri(uri)
                    .setDisplayName(displayName)
                    .setImage(image)
                    .setAccount(associatedAccount)
                    .setImported(isImported);
        }

        /**
         * The BLF entry is removed using the stored URI and account id before those keys are
         * blanked, since afterwards the old values can no longer be read.
         */
        private void clearSetup(@NonNull QuickDialItem quickDialItem) {
            QuickDialUtil.clearImage(quickDialItem);
            BlfHelpers.removeBlfUri("qd", quickDialItem.getId(), quickDialItem.getUri(), quickDialItem.getAssociatedAccount());

            quickDialItem.mergeValue(URI, "", MergeableNodeAttributes.gui());
            quickDialItem.mergeValue(DISPLAY_NAME, "", MergeableNodeAttributes.gui());
            quickDialItem.mergeValue(PORTRAIT, "", MergeableNodeAttributes.gui());
            quickDialItem.mergeValue(PORTRAIT_EXT, "", MergeableNodeAttributes.gui());
            quickDialItem.mergeValue(ASSOCIATED_ACCOUNT, "", MergeableNodeAttributes.gui());
            quickDialItem.mergeValue(USES_ASSOCIATED_ACCOUNT_FOR_CALLS, "", MergeableNodeAttributes.gui());
            quickDialItem.mergeValue(IMPORTED, "", MergeableNodeAttributes.gui());
        }

        /**
         * The file path is rebuilt from the stored PORTRAIT id and PORTRAIT_EXT. When
         * FileStorageManager returns no URI for it, the result is null.
         */
        private static @Nullable Image getImage(@NonNull QuickDialItem quickDialItem) {
            File imageFile = SoftphoneGuiContext.instance().pathFromId(
                    quickDialItem.getFileId(),
                    quickDialItem.getFileExt()
            );

            Uri imageUri = FileStorageManager.getInstance().getUri(imageFile);

            return imageUri != null ? new Image(imageUri) : null;
        }

        /**
         * Account lookup returns an Optional, and an empty one becomes null. The scope set is
         * rebuilt from the item's two flags, so an item with neither flag gets an account with no
         * scopes.
         */
        private static @Nullable AssociatedAccount getAssociatedAccount(@NonNull QuickDialItem quickDialItem) {
            return AccountExt
                    .findAccount(quickDialItem.getAssociatedAccount())
                    .map(account -> {
                        Set<AssociatedAccount.Scope> scopes = new HashSet<>();

                        if (quickDialItem.usesAssociatedAccountForBlf()) {
                            scopes.add(AssociatedAccount.Scope.Blf);
                        }
                        if (quickDialItem.usesAssociatedAccountForCalls()) {
                            scopes.add(AssociatedAccount.Scope.Calls);
                        }

                        return new AssociatedAccount(account, scopes);
                    })
                    .orElse(null);
        }

        /**
         * The defaults are empty strings, a null image and account, and false. build does no
         * validation, so an unset URI stays "".
         */
        public static class Builder {

            private String uri = "";
            private String displayName = "";
            private Image image = null;
            private AssociatedAccount account = null;
            private boolean isImported = false;

            public Builder setUri(@NonNull String uri) {
                this.uri = uri;
                return this;
            }

            public Builder setDisplayName(@NonNull String displayName) {
                this.displayName = displayName;
                return this;
            }

            public Builder setImage(@Nullable Image image) {
                this.image = image;
                return this;
            }

            public Builder setAccount(@Nullable AssociatedAccount account) {
                this.account = account;
                return this;
            }

            public Builder setImported(boolean imported) {
                this.isImported = imported;
                return this;
            }

            public Setup build() {
                return new Setup(uri, displayName, image, account, isImported);
            }
        }
    }

    class Image {

        public static @Nullable Image createFromBitmap(@NonNull Bitmap bitmap) {
            return new Image(QuickDialUtil.saveImage(bitmap));
        }

        /**
         * Returns null when saving the image yields no URI.
         */
        public static @Nullable Image createFromImageUri(@NonNull Uri imageUri) {
            Uri uri = QuickDialUtil.saveImage(imageUri);
            return uri != null ? new Image(uri) : null;
        }

        private final Uri uri;

        Image(@NonNull Uri uri) {
            this.uri = uri;
        }

        public @NonNull Uri getUri() {
            return uri;
        }

        /**
         * Falls back to "" when no name can be read from the URI.
         */
        public @NonNull String getFileName() {
            String name = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), getUri());
            return name != null ? name : "";
        }

        /**
         * For a name like "abc.png" this gives "abc". It is stored as PORTRAIT, and
         * getFileExtension as PORTRAIT_EXT, which getImage later combines back into a path.
         */
        public @NonNull String getFileId() {
            String name = FileUtil.getFileNameFromUri(AndroidUtil.getContext(), getUri());
            return name != null ? FileUtil.getFileNameWithoutExtension(name) : "";
        }

        public @NonNull String getFileExtension() {
            return FileUtil.getFileExtension(getUri());
        }
    }

    class AssociatedAccount {

        public static @Nullable AssociatedAccount getDefault() {
            // An empty scope array gives an account with no scopes, so hasScope is false for both
            // Blf and Calls.
            return getDefault(new Scope[0]);
        }

        /**
         * Set.of makes an unmodifiable set and throws IllegalArgumentException if a scope is
         * passed twice. The result is null when there is no default account.
         */
        public static @Nullable AssociatedAccount getDefault(@NonNull Scope... scopes) {
            return AccountExt
                    .findDefaultAccount()
                    .map(accountInfo -> new AssociatedAccount(accountInfo, Set.of(scopes)))
                    .orElse(null);
        }

        public enum Scope {
            Blf, Calls
        }

        public final AccountInfo account;
        /**
         * hasScope only checks membership in this set, and applyTo uses it to choose BLF
         * registration and the calls flag.
         */
        public final Set<Scope> scopes;

        public AssociatedAccount(@NonNull AccountInfo account, @NonNull Set<Scope> scopes) {
            this.account = account;
            this.scopes = scopes;
        }

        public boolean hasScope(@NonNull Scope scope) {
            return scopes.contains(scope);
        }
    }

    /**
     * With SOURCE retention, this annotation is dropped at compile time and cannot be seen at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface QuickDialEditMode {
    }
}
