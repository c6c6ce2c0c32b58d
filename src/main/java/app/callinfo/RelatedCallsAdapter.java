/*
 * Lists related calls, showing each call's title, its start date as a month abbreviation and a
 * two-digit day, and either its duration or its status inside a gray bordered box. The adapter
 * reads the list it is given for both the item count and binding.
 */
package app.callinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

import io.gong.mobileapp.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import zalreto.CallItem;

public class RelatedCallsAdapter extends RecyclerView.Adapter<RelatedCallsAdapter.RelatedCallViewHolder>
{
    private List<CallItem> calls;
    /**
     * Shared by every instance of the adapter. Locale.US keeps month abbreviations in English
     * whatever the device language, and "dd" pads single-digit days with a zero.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.US);

    /**
     * Each holder builds its own border drawable, so bounds and callbacks are not shared between rows.
     */
    class RelatedCallViewHolder extends RecyclerView.ViewHolder
    {
        private TextView titleView, timeView, durationView;

        RelatedCallViewHolder(View v)
        {
            super(v);

            titleView = v.findViewById(R.id.related_call_title);
            timeView = v.findViewById(R.id.related_call_time);
            durationView = v.findViewById(R.id.related_call_duration);
            // Gives the duration text a border drawable tinted gray.
            durationView.setBackground(AppUtils.getTintedDrawable(v.getContext(),
                                                                  R.drawable.border, R.color.gong_gray_40));
        }
    }

    /**
     * The context is not used: each holder builds its border from its own view's context.
     */
    public RelatedCallsAdapter(Context context, @NonNull List<CallItem> calls)
    {
        // Keeps the given list itself, so the item count follows that list's size.
        this.calls = calls;
    }

    @NonNull
    @Override
    public RelatedCallsAdapter.RelatedCallViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                        int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_call_info_related_calls_rv_item,
                                                                     parent, false);

        return new RelatedCallViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RelatedCallsAdapter.RelatedCallViewHolder holder, int position)
    {
        CallItem call = calls.get(position);

        // Fill the item views with data from call
        holder.titleView.setText(call.getTitle());

        // The start time is converted to a java.util.Date for the shared formatter.
        holder.timeView.setText(dateFormat.format(call.getStartTime().toDate()));
        
        // formatDuration takes milliseconds, so 125 seconds becomes 125000.
        long callDurationMs = call.getDurationSec() * 1000; // Given in seconds
        String text;
        // A call without a positive duration shows its status text instead.
        if (callDurationMs > 0) {
            text = AppUtils.formatDuration(callDurationMs);
        } else {
            text = call.getStatus().toString();
        }

        holder.durationView.setText(text);
    }

    @Override
    public int getItemCount()
    {
        return calls.size();
    }
}
