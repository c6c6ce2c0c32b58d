/*
 * Binds each speaker of a CallDetails to a row with a color swatch, talk percentage, name and a
 * combined title and company line. The speaker list is read once in the constructor, and the call
 * details are kept so external speakers can be shown with the customer's company from the call
 * context.
 */
package app.callinfo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.gong.mobileapp.R;

import java.util.List;

import zalreto.CallDetails;
import zalreto.Speaker;

public class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder> {
    /**
     * Taken from callDetails at construction; the item count and binding both read this list.
     */
    private List<Speaker> participants;
    private Context context;
    private CallDetails callDetails;

    /**
     * Caches the row's views so binding does not search the layout again.
     */
    static class ParticipantViewHolder extends RecyclerView.ViewHolder
    {
        private TextView titleView, nameView, percentView;
        private View colorView;

        ParticipantViewHolder(View itemView)
        {
            super(itemView);

            titleView = itemView.findViewById(R.id.participant_title);
            nameView = itemView.findViewById(R.id.participant_name);
            percentView = itemView.findViewById(R.id.participant_talk_percentage);
            colorView = itemView.findViewById(R.id.participant_color);
        }
    }

    public ParticipantsAdapter(@NonNull Context context, @NonNull CallDetails callDetails)
    {
        super();
        this.context = context;
        this.callDetails = callDetails;
        participants = callDetails.getSpeakers();
    }

    @NonNull
    @Override
    public ParticipantViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_call_info_participants_rv_item,
                                                                  parent, false);

        return new ParticipantViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ParticipantViewHolder holder, int position)
    {
        Speaker speaker = participants.get(position);

        // Turns the speaker's color resource into a color value, with no theme.
        holder.colorView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(),
                                                                    speaker.getColorRes(),
                                                                    null));

        // Stays empty when the percentage is unknown; a value of 42 becomes "42%".
        String percentText = "";
        if (speaker.getTalkPercentage() != null) {
            percentText = speaker.getTalkPercentage() + "%";
        }

        holder.percentView.setText(percentText);

        holder.nameView.setText(speaker.getName());

        String title = "";
        if (!TextUtils.isEmpty(speaker.getTitle())) {
            title = speaker.getTitle();
        }

        // Internal speakers show their own company name. Identified external speakers show the
        // customer company from the call context, and unidentified ones show none.
        String company = "";
        if (speaker.isInternal()) {
            company = speaker.getCompanyName();
        } else {
            if (!speaker.isUnidentified()) {
                if (callDetails.getCallContext() != null) {
                    company = callDetails.getCallContext().getCompanyName();
                }
            }
        }

        // A title T with company C gives "T, C". A lone company gives just C, a lone title gives
        // just T, and neither gives an empty line.
        String separator = ""; // String delimiting title and company
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(company)) {
            separator = ", ";
        }

        holder.titleView.setText(title + (TextUtils.isEmpty(company) ? "" : separator + company));
    }

    @Override
    public int getItemCount()
    {
        return participants.size();
    }
}
