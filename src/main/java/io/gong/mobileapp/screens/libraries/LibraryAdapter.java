/*
 * Adapts one FolderContents to a RecyclerView as a single list with all subfolders first, then all
 * calls, and gives SectionHeaderDecoration the header text for each row. The row type is worked
 * out by comparing the position with the subfolder count, and getCall subtracts that count to
 * index the call list, so both rely on the subfolder list size staying fixed while the adapter is
 * in use. The constructor sorts the subfolders in place before any row is shown. Each row type has
 * its own view holder, which fills its views on bind, remembers the item and its position, and
 * passes taps to the Listener.
 */
package io.gong.mobileapp.screens.libraries;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import com.bumptech.glide.request.RequestOptions;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.libraries.LibraryItem;
import io.gong.mobileapp.views.CallDownloadProgressView;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.folders.Folder;
import app.folders.FolderContents;
import app.folders.FolderType;

import zalreto.MediaType;

import decoration.SectionHeaderDecoration;

/**
 * Rows map onto two lists in one FolderContents. Positions 0 up to the subfolder count minus one
 * are folders, and the rest are calls. With 3 folders and 5 calls there are 8 rows: 0–2 are
 * folders and 3–7 are calls.
 */
public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SectionHeaderDecoration.SectionHeaderAdapter {

    /**
     * US English month abbreviation, day and four-digit year, whatever the device locale; shared
     * by folder and call rows.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy", Locale.US);

    /**
     * The constants double as the values returned by getItemViewType and getItemId.
     */
    private interface VIEW_TYPES {
        int FOLDER = 0;
        int CALL = 1;
    }

    private final Context context;
    /**
     * Handed to each call row's progress view in bind so that it can observe download state.
     */
    private final LifecycleOwner lifecycleOwner;
    /**
     * Kept by reference, not copied: the subfolder list is sorted in place and getCalls exposes
     * the live call list.
     */
    private final FolderContents contents;
    private final Listener listener;

    /**
     * Implemented by the hosting screen; the position passed is the adapter position remembered at
     * bind time.
     */
    public interface Listener {
        void onSubfolderClick(Folder folder, int position);

        void onCallClick(LibraryItem selectedLibraryItem, int position);

        void onListenLaterClick(CallDownloadProgressView.CallDownloadAction action, LibraryItem libraryItem, int position);
    }

    LibraryAdapter(Context context, LifecycleOwner lifecycleOwner, FolderContents contents, Listener listener) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.contents = contents;
        this.listener = listener;
        // Sorting happens once, here, in place on the FolderContents list, so that list must be
        // modifiable and the caller sees the new order.
        if (!contents.getSubFolders().isEmpty()) {
            sortFolders(contents);
        }
    }

    /**
     * Builds text such as "2 folders, 5 calls" from the folders and calls string patterns via
     * MessageFormat. With 2 folders and 0 calls only the folder text is returned. The call text is
     * kept as is when the folder text comes out empty.
     */
    public static CharSequence formatSummary(Context context, int numberOfSubFolders, int numberOfCalls) {
        String subFolderString = MessageFormat.format(context.getString(R.string.library_folders), numberOfSubFolders);
        String callString = MessageFormat.format(context.getString(R.string.library_calls), numberOfCalls);
        if (!TextUtils.isEmpty(subFolderString)) {
            // A separator is added only when calls will follow; with no calls the call text is
            // dropped instead.
            if (numberOfCalls > 0) {
                subFolderString += ", ";
            } else {
                callString = "";
            }
        }
        return subFolderString + callString;
    }

    /**
     * Folder type in descending order, then by name
     */
    private static int compareFolders(Folder folderOne, Folder folderTwo) {
        // Folder types are compared first, and multiplying by -1 reverses their natural order, so
        // the type that sorts last comes first.
        if (folderOne.getFolderType() != folderTwo.getFolderType()) {
            return folderOne.getFolderType().compareTo(folderTwo.getFolderType()) * -1;
        } else {
            // Within a type, names sort with String.compareTo, which is case-sensitive, so
            // upper-case initials sort before lower-case ones.
            return folderOne.getName().compareTo(folderTwo.getName());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The view type decides both the holder cast and whether the position indexes subfolders
        // or, shifted, calls.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPES.FOLDER:
                ((LibraryAdapter.FolderViewHolder) holder).bind(getFolder(position), position);
                break;
            case VIEW_TYPES.CALL:
                ((LibraryAdapter.CallViewHolder) holder).bind(getCall(position), position);
                break;
            default:
                // Only reachable if getItemViewType gains a type that this switch does not handle.
                throw new IllegalArgumentException("Unsupported library library view type: " + viewType);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_TYPES.FOLDER:
                // Each type inflates its own row layout, and the holder looks up views by ids from
                // that layout.
                View folderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_subfolder_rv_item, parent, false);
                holder = new FolderViewHolder(context, folderView, listener);
                break;
            case VIEW_TYPES.CALL:
                View callView = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_call_rv_item, parent, false);
                holder = new CallViewHolder(context, callView, listener);
                break;
            default:
                throw new IllegalArgumentException("Unsupported library view type = " + viewType);
        }
        return holder;
    }

    @Override
    public String getHeaderText(int position) {
        // SectionHeaderDecoration calls this per position; it returns the folders label for folder
        // rows and the calls label for all others.
        return getItemViewType(position) == VIEW_TYPES.FOLDER ? context.getString(R.string.folders) : context.getString(R.string.title_calls);
    }

    @Override
    public int getItemViewType(int position) {
        // When one list is empty, every row has the other type, so the position is not checked.
        if (contents.getSubFolders().isEmpty()) {
            return VIEW_TYPES.CALL;
        } else if (contents.getCalls().isEmpty()) {
            return VIEW_TYPES.FOLDER;
        } else {
            // Example: with 3 subfolders, position 2 is a folder and position 3 is the first call.
            return position < contents.getSubFolders().size() ? VIEW_TYPES.FOLDER : VIEW_TYPES.CALL;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns the row's view type, so every folder row reports 0 and every call row reports 1.
        return getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return contents.getSubFolders().size() + contents.getCalls().size();
    }

    private LibraryItem getCall(int position) {
        // Shifts past the subfolders: with 3 subfolders, position 4 reads call index 1.
        return contents.getCalls().get(position - contents.getSubFolders().size());
    }

    private Folder getFolder(int position) {
        return contents.getSubFolders().get(position);
    }

    private void sortFolders(FolderContents value) {
        // Sorts the given list itself; no sorted copy is made.
        Collections.sort(value.getSubFolders(), (f1, f2) -> compareFolders(f1, f2));
    }

    /**
     * Returns the adapter's own call list, which the activity's receiver searches and updates
     * before asking for a redraw.
     */
    public List<LibraryItem> getCalls() {
        return contents.getCalls();
    }

    /**
     * Static nested holder, because folder rows need only the context and listener passed in, not
     * the adapter itself.
     */
    static class FolderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Context context;
        private final Listener listener;
        private final TextView nameView;
        private final TextView summaryView;
        private final TextView createdByView;
        private final TextView lastUpdatedView;
        private final ImageView iconView;
        private final CardView cardView;

        /**
         * Set on each bind so that a tap on a recycled row reports the folder now shown, not an
         * earlier one.
         */
        private Folder folder;
        private int position;

        FolderViewHolder(Context context, View itemView, Listener listener) {
            super(itemView);
            this.context = context;
            this.listener = listener;
            this.cardView = itemView.findViewById(R.id.card_view_library_subfolder);
            // The whole card is the tap target for a folder row.
            cardView.setOnClickListener(this);
            iconView = itemView.findViewById(R.id.image_view_call_icon);
            nameView = itemView.findViewById(R.id.text_view_subfolder_name);
            summaryView = itemView.findViewById(R.id.text_view_subfolder_content_summary);
            createdByView = itemView.findViewById(R.id.text_view_subfolder_created_by);
            lastUpdatedView = itemView.findViewById(R.id.text_view_subfolder_last_updated_at);
        }

        public void bind(Folder folder, int position) {
            this.folder = folder;
            this.position = position;
            // Private folders get the private icon; every other folder type gets the public one.
            iconView.setImageResource(folder.getFolderType() == FolderType.PRIVATE ?
                                              R.drawable.libray_subfolder_private :
                                              R.drawable.library_subfolder_public);
            nameView.setText(folder.getName());
            summaryView.setText(formatSummary(context, folder.getNumberOfSubFolders(), folder.getNumberOfCalls()));
            // Fields with no data are cleared to null, so text from a folder this holder showed
            // earlier does not stay visible.
            if (!TextUtils.isEmpty(folder.getAddedByName())) {
                createdByView.setText(context.getString(R.string.library_subfolder_created_by, folder.getAddedByName()));
            } else {
                createdByView.setText(null);
            }
            // The update time is formatted with the shared US date pattern and then placed into
            // the localized "last updated" string.
            if (folder.getLastUpdatedAt() != null) {
                String dateString = DATE_FORMAT.format(folder.getLastUpdatedAt().toDate());
                lastUpdatedView.setText(context.getString(R.string.library_subfolder_last_updated_on, dateString));
            } else {
                lastUpdatedView.setText(null);
            }
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onSubfolderClick(folder, position);
            }
        }
    }

    /**
     * Inner, not static, because bind needs the enclosing adapter's lifecycleOwner.
     */
    class CallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final Context context;
        private final Listener listener;
        private final RelativeLayout container;
        private final ImageView iconView;
        private final TextView snippetDurationView;
        private final TextView dateView;
        private final TextView addedByView;
        private final TextView durationView;
        private final TextView titleView;
        private final TextView ownerView;
        private final TextView noteView;
        /**
         * Built once per holder: thumbnails are center-cropped and given corners rounded to 4dp
         * converted to pixels.
         */
        private final RequestOptions requestOptions;
        /**
         * Together with position, this is refreshed on every bind and read by onClick.
         */
        private LibraryItem call;
        private int position;
        private final CallDownloadProgressView progressView;
        private final TextView listenedView;

        public CallViewHolder(Context context, View itemView, Listener listener) {
            super(itemView);
            this.context = context;
            this.listener = listener;
            container = itemView.findViewById(R.id.relative_layout_library_call);
            // Taps anywhere on the row open the call; the progress view gets its own listener
            // below so that onClick can tell the two apart by view id.
            container.setOnClickListener(this);
            iconView = itemView.findViewById(R.id.image_view_library_call_icon);
            snippetDurationView = itemView.findViewById(R.id.text_view_library_call_snippet_duration);
            dateView = itemView.findViewById(R.id.text_view_library_call_date);
            titleView = itemView.findViewById(R.id.text_view_library_call_title);
            durationView = itemView.findViewById(R.id.text_view_library_call_duration);
            ownerView = itemView.findViewById(R.id.text_view_library_call_owner_name);
            addedByView = itemView.findViewById(R.id.text_view_library_call_added_by_info);
            noteView = itemView.findViewById(R.id.text_view_library_call_note);
            progressView = itemView.findViewById(R.id.call_library_progress_bar);
            progressView.setOnClickListener(this);
            this.listenedView = itemView.findViewById(R.id.call_listened);
            requestOptions =
                    new RequestOptions().transform(new CenterCrop(), new RoundedCorners(AppUtils.dpToPx(4)));
        }

        /**
         * Every view is set on each bind, including clearing or hiding the optional parts, because
         * holders are reused for different calls.
         */
        public void bind(LibraryItem call, int position) {
            this.call = call;
            this.position = position;
            // Only video calls try a thumbnail; every other media type shows the audio icon with
            // no border.
            if (call.getMediaType() != MediaType.VIDEO) {
                // Clearing the Glide request first stops a thumbnail load begun for an earlier
                // call from replacing the static icon.
                Glide.with(iconView.getContext()).clear(iconView);
                iconView.setBackground(null);
                iconView.setImageResource(R.drawable.call_icon_audio_only);
            } else {
                String thumbnail = call.getThumbnailUrl();
                // A video call with a thumbnail URL loads it with the border and a placeholder;
                // without one it falls back to the meeting-recorder or audio icon.
                if (thumbnail != null) {
                    iconView.setBackgroundResource(R.drawable.call_icon_border);
                    Glide.with(iconView.getContext())
                            .load(thumbnail)
                            .apply(requestOptions)
                            .placeholder(R.drawable.call_icon_placeholder)
                            .into(iconView);
                } else {
                    Glide.with(iconView.getContext()).clear(iconView);
                    iconView.setBackground(null);
                    iconView.setImageResource(call.isMeetingRecorder() ?
                                                  R.drawable.call_icon_meeting_recorder :
                                                  R.drawable.call_icon_audio_only);
                }
            }

            // The snippet length comes from the first highlight only; other highlights are ignored
            // here.
            if (call.getHighlights() != null && !call.getHighlights().isEmpty()) {
                // end minus start is cast to long before scaling. For example, start 12.5 and end
                // 42.5 give 30, which is formatted from 30000.
                long durationMillis = (long) (call.getHighlights()
                                              .get(0).end - call.getHighlights()
                                                                  .get(0).start);
                // Scaled by 1000 in the same way as durationSec below.
                String durationStr = AppUtils.formatDuration(durationMillis * 1000);
                snippetDurationView.setText(durationStr);
                // With a snippet length shown, the date is placed to its right; without one the
                // snippet view is removed and the date moves next to the icon.
                snippetDurationView.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) dateView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, snippetDurationView.getId());
            } else {
                snippetDurationView.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) dateView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, iconView.getId());
            }
            // getStartTime() is dereferenced without a check, so every call must have a start
            // time.
            dateView.setText(DATE_FORMAT.format(call.getStartTime().toDate()));
            titleView.setText(call.getTitle());
            // For example, 125 seconds gives 125000 ms before formatting.
            long duration = call.getDurationSec() * 1000; // convert seconds to millis
            String durationStr = AppUtils.formatDuration(duration);
            durationView.setText(durationStr);
            String ownerNameStr = this.call != null ? call.getOwner().getFullName() : null;
            ownerView.setText(ownerNameStr);
            if (this.call.getAddedOn() != null) {
                String addedOnStr = LibraryAdapter.DATE_FORMAT.format(this.call.getAddedOn().toDate());
                String addedByStr =
                        context.getString(R.string.library_call_added_by_info,
                                                 this.call.getAddedByName(),
                                                 addedOnStr);
                addedByView.setText(addedByStr);
            } else {
                addedByView.setText(null);
            }
            // The tick mark follows isListened(), which is expected to reflect the listen override
            // the activity sets when an update broadcast arrives.
            listenedView.setVisibility(this.call.isListened() ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(this.call.getNote())) {
                noteView.setVisibility(View.VISIBLE);
                noteView.setText(this.call.getNote());
            } else {
                noteView.setVisibility(View.GONE);
            }
            // The progress view is re-pointed at this call's id on each bind so it shows that
            // call's download state for the adapter's lifecycle owner.
            progressView.bindCall(call.getId(),
                    LibraryAdapter.this.lifecycleOwner);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // The progress view reports its current action to the listen-later callback; any
                // other tapped view, meaning the row container, opens the call.
                if (view.getId() == R.id.call_library_progress_bar) {
                    listener.onListenLaterClick(progressView.getCurrentAction(), call, position);
                } else {
                    listener.onCallClick(call, position);
                }
            }
        }
    }
}
