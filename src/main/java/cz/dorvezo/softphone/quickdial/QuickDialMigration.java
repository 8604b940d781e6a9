/*
 * Performs a one-time migration of the legacy QuickDial.xml in the app files directory into the
 * quick-dial storage, gated by a GUI-context flag and two markers in private settings. The first
 * step copies each entry's id into a photoid child. The second step sorts the entries by page, row
 * and column, converts each one to a QuickDialItem, merges it into the storage and saves. It then
 * deletes the legacy file. Each marker is set to "1" only after its step finishes, so a step that
 * throws runs again on the next call while completed steps are skipped.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance.Settings;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.util.Arrays;

public class QuickDialMigration {

    private static final Log LOG = new Log(QuickDialMigration.class);

    private static final String KEY_M20170502 = "m20170502";
    private static final String KEY_M20180820 = "m20180820";
    private static final String HIVE_MIGRATION_QUICKDIAL = "migrations_quickDials";

    private static final String LEGACY_PHOTO_PREFIX = "QuickDial.";
    protected static final String LEGACY_XML_FILE = "QuickDial.xml";

    /**
     * Both steps read the same legacy file, and the first must run before the second because the
     * second reads the photoid it writes.
     */
    protected static void migrate(Context ctx) {

        if (!SoftphoneGuiContext.instance().migrateLegacyQuickdial.get()) return;

        try {
            // An empty or absent marker means this step has not completed yet.
            if (TextUtils.isEmpty(Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502))) {
                Xml quickDials = Xml.load(getLegacyStorageFile(ctx));
                if (quickDials != null) {
                    for (Xml quickDial : quickDials.getChildren()) {
                        // Stores each entry's id as its photoid, from which the second step
                        // derives the photo file name.
                        quickDial.replaceChild("photoid", quickDial.getAttribute("id"));
                    }

                    quickDials.save(getLegacyStorageFile(ctx));
                    quickDials.close();
                }

                // Also set when the file is missing and load returns null, so the absence of a
                // legacy file counts as done.
                Settings.setPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20170502, "1");
            }

            if (TextUtils.isEmpty(Settings.getPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180820))) {

                File quickDials = getLegacyStorageFile(ctx);
                Xml quickDialsXml = Xml.load(quickDials);

                if (quickDialsXml != null) {
                    migrateToXmlStorage(quickDialsXml);
                }

                // The file is deleted whether or not load produced content.
                quickDials.delete();

                Settings.setPrivateValue(HIVE_MIGRATION_QUICKDIAL, KEY_M20180820, "1");
            }

        } catch (Exception e) {
            // Any exception ends up here. The failed step's marker stays unset, so that step is
            // retried on the next call.
            LOG.error("Error during quickdial migration" + e);
        }
    }

    /**
     * Entries are merged in page, row and column order, and storage is saved once after the loop.
     */
    private static void migrateToXmlStorage(Xml quickDialsXml) {

        Xml[] quickDials = quickDialsXml.getChildren();
        sortLegacyQuickDials(quickDials);

        for (Xml oldQuickDial : quickDials) {

            QuickDialItem newQuickDial = new QuickDialItem(MergeableNodeAttributes.gui());

            String id = oldQuickDial.getAttribute("id");
            String displayName = getLegacyXmlString(oldQuickDial, "name");
            String sipUri = getLegacyXmlString(oldQuickDial, "number");
            String portrait = getLegacyXmlString(oldQuickDial, "photoid");
            // A photoid such as "7" becomes the file name "QuickDial.7" in the app files
            // directory.
            if (!TextUtils.isEmpty(portrait)) portrait = getLegacyPhotoFileName(portrait);

            // Entries lacking a name or number are dropped, and their photo file is deleted so it
            // is not left behind.
            if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(sipUri)) {
                if (!TextUtils.isEmpty(portrait)) {
                    AndroidUtil.getContext().getFileStreamPath(portrait).delete();
                }
                continue;
            }

            if (!TextUtils.isEmpty(id)) {
                // Keeping the legacy id lets an existing item with that id be compared. An
                // existing item with equal or lower priority is merged over.
                newQuickDial.setId(id);
                QuickDialItem existingItem = QuickDialUtil.getStorage().getItem(id);
                // entries with higher priority win, others have their portraits deleted
                if ((existingItem != null) && (existingItem.getItemPriority() > newQuickDial.getItemPriority())) {
                    if (!TextUtils.isEmpty(portrait)) {
                        AndroidUtil.getContext().getFileStreamPath(portrait).delete();
                    }
                    continue;
                }
            }

            // Uses mergeValue without attributes, unlike Setup.applyTo.
            newQuickDial.mergeValue(QuickDialContract.URI, sipUri);
            newQuickDial.mergeValue(QuickDialContract.DISPLAY_NAME, displayName);

            if (!TextUtils.isEmpty(portrait)) {
                // The full prefixed legacy file name is stored, and PORTRAIT_EXT is not set.
                newQuickDial.mergeValue(QuickDialContract.PORTRAIT, portrait);
            }

            String associatedAccount = getLegacyXmlString(oldQuickDial, "bl_account");
            if (!TextUtils.isEmpty(associatedAccount)) {
                newQuickDial.mergeValue(QuickDialContract.ASSOCIATED_ACCOUNT, associatedAccount);
            }

            QuickDialUtil.getStorage().mergeItem(newQuickDial);
        }

        QuickDialUtil.getStorage().save();
    }

    private static String getLegacyPhotoFileName(String photoId) {
        return LEGACY_PHOTO_PREFIX + photoId;
    }

    private static File getLegacyStorageFile(Context ctx) {
        return new File(ctx.getFilesDir().getAbsolutePath(), LEGACY_XML_FILE);
    }

    /**
     * Prefers a child element's value and falls back to an attribute. Returns null when neither is
     * present.
     */
    private static String getLegacyXmlString(Xml quickDial, String key) {
        String string = quickDial.getChildValue(key);
        if (string == null) string = quickDial.getAttribute(key);
        return string;
    }

    /**
     * A missing value counts as 1000, so it sorts after smaller positions. A non-numeric value
     * throws NumberFormatException, which aborts the second step in migrate before its marker is
     * set.
     */
    private static int compareIntValue(Xml firstQuickDial, Xml secondQuickDial, String key) {
        String firstString = getLegacyXmlString(firstQuickDial, key);
        String secondString = getLegacyXmlString(secondQuickDial, key);

        int firstInt = Integer.parseInt(firstString == null ? "1000" : firstString);
        int secondInt = Integer.parseInt(secondString == null ? "1000" : secondString);

        return Integer.compare(firstInt, secondInt);
    }

    /**
     * Sorts in place by page, then row, then column, and returns the same array.
     */
    private static Xml[] sortLegacyQuickDials(Xml[] quickDials) {
        Arrays.sort(quickDials, (firstQuickDial, secondQuickDial) -> {
            int comparisonResult = compareIntValue(firstQuickDial, secondQuickDial, "page");
            if (comparisonResult != 0) return comparisonResult;

            comparisonResult = compareIntValue(firstQuickDial, secondQuickDial, "row");
            if (comparisonResult != 0) return comparisonResult;

            return compareIntValue(firstQuickDial, secondQuickDial, "col");
        });
        return quickDials;
    }
}
