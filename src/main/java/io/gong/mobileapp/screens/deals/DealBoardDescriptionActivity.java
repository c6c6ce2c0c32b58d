/*
 * Displays a deal board description as a small dialog-like screen. start packs a
 * DealBoardDescription into the intent as a Serializable extra under a class-name-prefixed key.
 * onCreate reads it back and fills the container with one title/value row per item through
 * addDescriptionRows, then sizes the window with AppUtils.setDialogWidth. Closing the screen skips
 * the exit animation.
 */
package io.gong.mobileapp.screens.deals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.analytics2.AnalyticsManager;
import app.util.AppUtils;

import io.gong.mobileapp.R;

import java.util.List;

import dealboard.DealBoardDescription;
import dealboard.DealBoardDescriptionItem;

public class DealBoardDescriptionActivity extends AppCompatActivity {

    /**
     * Prefixing the key with the fully qualified class name keeps these extras from clashing with
     * same-named extras put into the intent by other components.
     */
    private static final String extraPrefix =
            DealBoardDescriptionActivity.class.getName() + '.';

    private static final String extraDescriptionKey =
            extraPrefix + "EXTRA_DEAL_BOARD_DESCRIPTION";

    /**
     * Builds one row per item, so an empty list adds nothing. Rows are inflated with the container
     * as parent but attachToRoot false, so they take the container's layout params and are
     * attached explicitly by addView.
     */
    private void addDescriptionRows(final ViewGroup addDescriptionRowsInto,
                                    final List<DealBoardDescriptionItem> boardDescriptionItems) {

        for (final DealBoardDescriptionItem boardDescriptionItem : boardDescriptionItems) {
            final LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View detailLayout = inflater.inflate(
                    R.layout.deal_info_title_and_value, addDescriptionRowsInto, false);

            final TextView labelTextView = detailLayout
                    .findViewById(R.id.text_view_deal_info_label);
            labelTextView.setText(boardDescriptionItem.getTitle());

            final TextView valueTextView = detailLayout
                    .findViewById(R.id.text_view_deal_info_value);
            valueTextView.setText(boardDescriptionItem.getDescription());

            addDescriptionRowsInto.addView(detailLayout);
        }
    }

    /**
     * onCreate reads the description back with the same key and casts it to DealBoardDescription.
     */
    public static void start(Context context, DealBoardDescription dealBoardDescription) {
        Intent intent = new Intent(context, DealBoardDescriptionActivity.class);
        intent.putExtra(extraDescriptionKey, dealBoardDescription);
        context.startActivity(intent);
    }
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations makes the screen vanish without a transition.
        overridePendingTransition(0, 0);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsManager.getInstance().screen(this.getClass());
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_board_description);
        setFinishOnTouchOutside(true);
        Bundle extras = getIntent().getExtras();
        // With no extras, or no description under the key, the screen still opens, just with an
        // empty container.
        if (extras != null) {
            DealBoardDescription dealBoardDescription =
                    (DealBoardDescription) extras.getSerializable(extraDescriptionKey);
            if (dealBoardDescription != null) {
                ViewGroup boardDescriptionContainer = findViewById(R.id.linear_layout_board_description_container);
                addDescriptionRows(boardDescriptionContainer, dealBoardDescription.getItems());
            }
        }
        // Runs after the content and rows are in place, so the width is applied to the fully built
        // window.
        AppUtils.setDialogWidth(this);
    }
}
