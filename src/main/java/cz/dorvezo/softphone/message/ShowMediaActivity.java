/*
 * Reads a list of media URIs and a start position from the intent and shows them as full-screen
 * pages in a horizontal RecyclerView. Each page is a MediaView bound to the URI at its position,
 * and the pages share one image loader. The activity finishes at once when there is no media to
 * show.
 */
package cz.dorvezo.softphone.message;

import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows pictures and videos full screen, one a page; the user swipes between them.
 */
public class ShowMediaActivity extends Activity {
    /**
     * Optional; without it the activity keeps its default title.
     */
    public static final String EXTRA_TITLE = "extra_title";
    /** the media to show, an ArrayList of Uri */
    public static final String EXTRA_MEDIA_LIST = "media_list";
    /** the position of the media shown first; out of the list (e.g. -1), the first */
    public static final String EXTRA_MEDIA_INDEX = "media_index";

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_media_activity);
        final CharSequence title = getIntent().getCharSequenceExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        // Read back as a Serializable, so the sender must put an ArrayList of Uri.
        final List<Uri> media = (ArrayList<Uri>) getIntent().getSerializableExtra(EXTRA_MEDIA_LIST);
        // Finishes before any view is set up, so there is never an empty pager.
        if (media == null || media.isEmpty()) {
            finish();
            return;
        }
        final int index = getIntent().getIntExtra(EXTRA_MEDIA_INDEX, 0);
        final ImageLoader imageLoader = ImageLoader.create(this);
        final RecyclerView pages = findViewById(R.id.media_pages);
        pages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Makes each swipe settle on exactly one page.
        new PagerSnapHelper().attachToRecyclerView(pages);
        pages.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                final MediaView view = new MediaView(parent.getContext(), null);
                // Each page fills the pager, so one item shows at a time.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setImageLoader(imageLoader);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((MediaView) holder.itemView).updateView(media.get(position), false, position);
            }

            @Override
            public int getItemCount() {
                return media.size();
            }
        });
        // For example, with three items an index of 2 opens the last page, and 3 opens the first.
        pages.scrollToPosition(index >= 0 && index < media.size() ? index : 0);
    }
}
