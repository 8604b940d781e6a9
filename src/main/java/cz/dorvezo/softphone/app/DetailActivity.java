/*
 * Abstract screen showing one contact's details: a header with name and photo above a RecyclerView
 * whose adapter each subclass supplies. onCreate inflates the layout, wires the toolbar, then
 * calls onDetailInfoUpdated. That method loads a DetailInfo from the subclass (or shows a toast
 * and finishes), creates the adapter once, rebuilds the menu and header, and hands the header to
 * the adapter. Each DetailInfo starts loading its avatar when constructed; when the bitmap
 * arrives, adjustDrawable picks a drawable and calls back into onContactImageLoaded to swap the
 * visible image view and text colour. A contact source index change reruns the same reload path.
 */
package cz.dorvezo.softphone.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.contact.ContactContract;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;

/**
 * AdapterType is what createAdapter returns; it is held in mAdapter and exposed through
 * getAdapter.
 */
public abstract class DetailActivity<AdapterType extends DetailActivityAdapter<?>>
        extends SoftphoneActivity
        implements Toolbar.OnMenuItemClickListener,
                Listeners.OnContactSourceIndexChanged {

    /**
     * Created lazily by the first onDetailInfoUpdated that finds valid detail info, which onCreate
     * calls before attaching it to the list, so it stays null only when loading failed and the
     * activity is finishing.
     */
    AdapterType mAdapter;

    /**
     * Toolbar item ids; in this class only MENU_ADD is added, by initializeMenu, and handled, by
     * onMenuItemClick.
     */
    public static final int MENU_EDIT = 0;
    public static final int MENU_DELETE = 1;
    public static final int MENU_ADD = 2;
    public static final int MENU_INVITE = 3;
    private static final Log LOG = new Log(DetailActivity.class);
    private static final int BACK_ICON = R.drawable.ic_arrow_back_24dp;
    /**
     * Replaced on every onDetailInfoUpdated; null or contactless values never survive past that
     * method because the activity finishes.
     */
    private DetailInfo mDetailInfo;
    private Toolbar mToolbar;
    /**
     * Assigned in initializeHeader on each header rebuild; exactly one of this and the circular
     * view is visible at a time.
     */
    @SuppressWarnings("NullAway.Init")
    private ImageView mContactImageViewRec;
    @SuppressWarnings("NullAway.Init")
    private ImageView mContactImageViewCircle;
    /**
     * The per-contact part of the header, kept so the next rebuild can remove it and so image
     * callbacks arriving before any header exists are ignored.
     */
    @Nullable private View mContactInfoCont;
    private LayoutInflater mInflater;
    /**
     * Inflated once and reused across reloads; only its contact section is swapped.
     */
    private LinearLayout mHeaderView;

    @SuppressWarnings("NullAway.Init")
    private ImageLoader mImageLoader;

    public DetailInfo getDetailInfo() {
        return mDetailInfo;
    }

    /**
     * Registered in onCreate; launched only from onMenuItemClick for MENU_ADD.
     */
    private ActivityResultLauncher<String> mAddContactLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_activity);

        mInflater = LayoutInflater.from(this);

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setOnMenuItemClickListener(this);

        setupNavigationIcon();

        // Runs before the list is set up so that mAdapter already exists when it is attached
        // below.
        onDetailInfoUpdated();

        RecyclerView listView = findViewById(R.id.info_listview);
        listView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        listView.setAdapter(mAdapter);
        listView.setNestedScrollingEnabled(true);

        invalidateOptionsMenu();

        // Registration happens in onCreate because the Activity Result API requires launchers to
        // be registered before the activity is started; the returned result is discarded.
        mAddContactLauncher =
                registerForActivityResult(
                        new ContactContract.AddContact(),
                        result -> {
                            // the result is not needed
                        });
    }

    @Override
    public void onContactSourceIndexChanged(ContactSource source) {
        onDetailInfoUpdated();
    }

    /**
     * Reload path used at creation and whenever the contact source index changes; the steps after
     * the null check rely on a valid mDetailInfo and its contact.
     */
    protected void onDetailInfoUpdated() {
        mDetailInfo = loadDetailInfo();
        // Missing info or a missing contact ends the screen here, before the header or adapter is
        // touched.
        if (mDetailInfo == null || mDetailInfo.getContact() == null) {
            ToastUtil.longToast(R.string.contact_invalid);
            finish();
            return;
        }

        if (mHeaderView == null) {
            mHeaderView =
                    (LinearLayout)
                            LayoutInflater.from(this)
                                    .inflate(R.layout.detail_activity_header, null, false);
        }

        // Removing the previous contact section keeps repeated reloads from stacking several
        // copies at index 0 of the header.
        if (mContactInfoCont != null) {
            mHeaderView.removeView(mContactInfoCont);
        }

        if (mAdapter == null) {
            mAdapter = createAdapter();
        }

        // The menu and header are rebuilt from the new mDetailInfo before the adapter is given the
        // header and told to refresh.
        initializeMenu();
        initializeHeader(mHeaderView);
        mAdapter.setHeaderView(mHeaderView);
        notifyDataSetChanged();
    }

    protected void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * May return null, so later uses of mAdapter go through null checks such as
     * notifyDataSetChanged.
     */
    @Nullable
    protected abstract AdapterType createAdapter();

    @Nullable
    protected abstract DetailInfo loadDetailInfo();

    /**
     * Callback from DetailInfo.adjustDrawable once a bitmap is loaded; if the header has not been
     * built yet, it is skipped, and initializeHeader later picks the loaded drawable up through
     * getPhotoDrawable.
     */
    private void onContactImageLoaded(Drawable adjustedDrawable) {
        if (mContactInfoCont == null) {
            return;
        }
        adjustImageViewVisibility(
                adjustedDrawable instanceof AvatarDrawable, adjustedDrawable);
    }

    /**
     * Inflates a fresh contact section on every call and inserts it at index 0 so it stays above
     * the other header views; the first image is the default avatar until a bitmap has been
     * loaded.
     */
    protected void initializeHeader(@NonNull ViewGroup headerView) {
        Drawable adjustedDrawable = getDetailInfo().getPhotoDrawable();
        boolean isAvatarDrawable = adjustedDrawable instanceof AvatarDrawable;

        mContactInfoCont =
                mInflater.inflate(R.layout.contact_detail_activity_header, null);
        mContactImageViewCircle = mContactInfoCont.findViewById(R.id.contact_avatar_circle);
        mContactImageViewRec = mContactInfoCont.findViewById(R.id.contact_avatar_rec);
        final TextView displayNameView = mContactInfoCont.findViewById(R.id.contact_name);
        displayNameView.setText(getDetailInfo().getDisplayName());

        headerView.addView(mContactInfoCont, 0);
        adjustImageViewVisibility(isAvatarDrawable, adjustedDrawable);
    }

    /**
     * An AvatarDrawable goes into the circular view with black text; any other drawable, such as a
     * full-size BitmapDrawable, goes into the rectangular view with white text.
     */
    private void adjustImageViewVisibility(boolean isAvatarDrawable, Drawable adjustedDrawable) {
        if (isAvatarDrawable) {
            mContactImageViewCircle.setImageDrawable(adjustedDrawable);
            mContactImageViewCircle.setVisibility(View.VISIBLE);
            mContactImageViewRec.setVisibility(View.GONE);
            setTextColorRecursively(mContactInfoCont, Color.BLACK);
        } else {
            mContactImageViewRec.setImageDrawable(adjustedDrawable);
            mContactImageViewRec.setVisibility(View.VISIBLE);
            mContactImageViewCircle.setVisibility(View.GONE);
            setTextColorRecursively(mContactInfoCont, Color.WHITE);
        }
    }

    /**
     * A null entry is logged as a failure and no call is placed; otherwise the entry's URI is
     * dialled with the given action set.
     */
    protected void performCallAction(@Nullable Contact.Entry entry, @NonNull DialActionSet dialAction) {
        if (entry == null) {
            LOG.fail("Cannot perform action with null entry!");
            return;
        }
        Utils.performCallAction(entry.uri, dialAction, "detail_activity", null);
    }

    protected void setupNavigationIcon() {
        mToolbar.setNavigationIcon(BACK_ICON);
        mToolbar.setNavigationContentDescription(
                AndroidUtil.getResources().getString(R.string.close));
        mToolbar.setNavigationOnClickListener(mToolNavigationOnClickListener);
        Utils.setupTooltipForCloseIcon(mToolbar);
    }

    /**
     * Initialised with the instance, so it already exists when onCreate calls setupNavigationIcon.
     */
    private final View.OnClickListener mToolNavigationOnClickListener = v -> onBackPressed();

    /**
     * The menu is cleared first so reloads do not add duplicate items. The add button appears only
     * for a fake contact while the address book is enabled.
     */
    protected void initializeMenu() {
        mToolbar.getMenu().clear();

        if (mDetailInfo.getContact().isFake() && ContactFilterHelper.isAddressBookEnabled()) {
            MenuItem add =
                    mToolbar.getMenu().add(Menu.NONE, MENU_ADD, Menu.NONE, "");
            add.setIcon(Theme.getDrawable("@contact_add"));
            add.setTitle(getResources().getString(R.string.contact_add));
            add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            ViewUtil.API.applyFontToMenu(mToolbar.getMenu(), false);
        }
    }

    /**
     * Returning false for other ids leaves those clicks unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == MENU_ADD) {
            mAddContactLauncher.launch(mDetailInfo.getUri());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recolours every TextView in the tree. A contact_label view also gets its GradientDrawable
     * background copied through its constant state and mutated, so the new stroke does not change
     * other views sharing that state; its background must be a GradientDrawable or the cast fails.
     */
    public void setTextColorRecursively(View view, int color) {
        if (view instanceof TextView) {
            if (view.getId() == R.id.contact_label) {
                GradientDrawable gradientDrawable =
                        ((GradientDrawable)
                                ((GradientDrawable) view.getBackground()).getConstantState()
                                        .newDrawable(AndroidUtil.getResources()).mutate());
                gradientDrawable.setStroke(Units.dp(1), color);
                view.setBackground(gradientDrawable);
            }
            ((TextView) view).setTextColor(color);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setTextColorRecursively(viewGroup.getChildAt(i), color);
            }
        }
    }

    @NonNull
    protected Contact getContact() {
        return getDetailInfo().getContact();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * finish follows the default back handling so the activity closes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public AdapterType getAdapter() {
        return mAdapter;
    }

    public LayoutInflater getInflater() {
        return mInflater;
    }

    /**
     * Inner, non-static class: it needs the enclosing activity for its ImageLoader, for resources,
     * and to call onContactImageLoaded when a bitmap arrives.
     */
    public abstract class DetailInfo implements ImageLoader.BitmapLoadListener {

        private final Contact mContact;
        @Nullable private Drawable mAdjustedDrawable;
        protected ImageLoader mImageLoader;

        public DetailInfo(Contact contact) {
            mImageLoader = ImageLoader.create(DetailActivity.this);
            mContact = contact;
        }

        public abstract boolean hasAvatar();

        /**
         * The loaded drawable is used only when the subclass reports an avatar and a bitmap has
         * arrived; otherwise the contact's default avatar is returned.
         */
        public Drawable getPhotoDrawable() {
            if (hasAvatar() && mAdjustedDrawable != null) {
                return mAdjustedDrawable;
            }
            return getDefaultPhotoDrawable();
        }

        /**
         * A null bitmap leaves the current drawable unchanged. For example, with a 1080 px screen
         * and a 300 px avatar height, a 1200x800 bitmap becomes a plain BitmapDrawable shown
         * rectangular, while 1200x200 or 800x800 becomes an AvatarDrawable shown in the circle.
         */
        protected void adjustDrawable(@Nullable Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            if (bitmap.getWidth() > AndroidUtil.getScreenWidth()
                    && bitmap.getHeight()
                            > AndroidUtil.getDimension(R.dimen.detail_activity_avatar_height)) {
                mAdjustedDrawable = new BitmapDrawable(getResources(), bitmap);
            } else {
                mAdjustedDrawable = AvatarDrawable.getDrawableFromBitmap(bitmap);
            }
            onContactImageLoaded(mAdjustedDrawable);
        }

        private Drawable getDefaultPhotoDrawable() {
            return DrawableUtil.getDefaultAvatarForContact(mDetailInfo.getContact());
        }

        public abstract String getDisplayName();

        public abstract String getUri();

        public Contact getContact() {
            return mContact;
        }

        public abstract void fetchAvatarBitmapInBackground();
    }

    /**
     * Avatar loading starts in the constructor, and only for contacts that have a contact id.
     */
    public class ContactDetailInfo extends DetailInfo {

        public ContactDetailInfo(Contact contact) {
            super(contact);
            fetchAvatarBitmapInBackground();
        }

        @Override
        public boolean hasAvatar() {
            return getContact().getLargePhotoPath() != null;
        }

        @Override
        public String getDisplayName() {
            return getContact().getDisplayName();
        }

        /**
         * Null when the contact has no phone entry.
         */
        @Override
        public String getUri() {
            Contact.Entry firstPhone = getContact().getFirstPhone();
            return firstPhone != null ? firstPhone.uri : null;
        }

        @Override
        public void fetchAvatarBitmapInBackground() {
            if (getContact().getContactId() != null) {
                mImageLoader.loadContactAvatar(getContact().getContactId(), true, this);
            }
        }

        @Override
        public void onBitmapLoadFinished(@Nullable Bitmap loadedBitmap) {
            adjustDrawable(loadedBitmap);
        }
    }

    /**
     * Wraps a quick dial item in a Contact built from its name and URI.
     */
    public class QuickdialDetailInfo extends DetailInfo {

        private final QuickDialItem mQuickDialItem;

        public QuickdialDetailInfo(QuickDialItem quickDialItem) {
            super(Contact.create(null, quickDialItem.getDisplayName(), quickDialItem.getUri()));
            mQuickDialItem = quickDialItem;
            // Must follow the field assignment, since fetchAvatarBitmapInBackground reads
            // mQuickDialItem.
            fetchAvatarBitmapInBackground();
        }

        @Override
        public boolean hasAvatar() {
            return mQuickDialItem.getFileId() != null;
        }

        @Override
        public String getDisplayName() {
            return mQuickDialItem.getDisplayName();
        }

        @Override
        public String getUri() {
            return mQuickDialItem.getUri();
        }

        @Override
        public void fetchAvatarBitmapInBackground() {
            mImageLoader.loadQuickDialAvatar(mQuickDialItem, true, this);
        }

        @Override
        public void onBitmapLoadFinished(@Nullable Bitmap loadedBitmap) {
            adjustDrawable(loadedBitmap);
        }
    }
}
