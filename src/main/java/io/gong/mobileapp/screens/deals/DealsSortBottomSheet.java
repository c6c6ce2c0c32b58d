/*
 * Shows a bottom sheet listing the sortable deal fields, with the current sort field highlighted
 * and an arrow showing its direction. Tapping the current field reverses its direction. Tapping
 * another field selects it with a direction derived from its value type, or DESC when no
 * descriptor matches. In both cases the updated filter is saved to PreferencesCache, the parent
 * DealsFragment reloads its deals, the sheet hides and the choice goes to analytics. The filter
 * and fields travel as JSON in the fragment arguments, so a re-created sheet rebuilds them in
 * onCreate before onCreateView builds the options.
 */
package io.gong.mobileapp.screens.deals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.analytics2.AnalyticsManager;
import app.analytics2.DealsPageEvent;
import app.analytics2.DealsProperty;

import deals.BoardOverrides;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import androidx.core.content.res.ResourcesCompat;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.deals.FieldDescriptor;
import io.gong.mobileapp.model.deals.SortCriteria;

import java.util.List;

import androidx.appcompat.content.res.AppCompatResources;

import app.util.AppLog;
import app.util.AppUtils;
import app.util.PreferencesCache;

public class DealsSortBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_DEALS_FILTER = "dealsFilter";
    private static final String ARG_SORT_FIELDS = "sortFields";

    /**
     * SortOptionClickListener changes this object in place. When the two-argument constructor set
     * it, it is the caller's own instance, so the caller sees the new sort criteria too; after
     * re-creation it is an object parsed from the arguments.
     */
    private BoardOverrides dealsFilter;
    private List<FieldDescriptor> sortFields;
    private LinearLayout sortOptionsLayout;

    /**
     * Set only once the dialog is shown; onClick uses it to hide the sheet.
     */
    private BottomSheetBehavior bottomSheetBehavior;

    /** Used when the system re-creates the sheet; onCreate then reads both from the arguments. */
    public DealsSortBottomSheet() {
    }

    /**
     * Keeps the passed objects for immediate use and also stores their JSON in the arguments for
     * re-creation.
     */
    DealsSortBottomSheet(BoardOverrides dealsFilter, List<FieldDescriptor> sortFields) {
        this.dealsFilter = dealsFilter;
        this.sortFields = sortFields;
        Bundle args = new Bundle();
        args.putString(ARG_DEALS_FILTER, AppUtils.toJson(dealsFilter));
        args.putString(ARG_SORT_FIELDS, AppUtils.toJson(sortFields));
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are null only after the no-argument constructor, so they are rebuilt from the
        // JSON arguments. requireArguments throws if no arguments were set.
        if (dealsFilter == null) {
            dealsFilter = AppUtils.parseJsonClass(requireArguments().getString(ARG_DEALS_FILTER), BoardOverrides.class);
            sortFields = AppUtils.parseJsonType(requireArguments().getString(ARG_SORT_FIELDS), new TypeToken<List<FieldDescriptor>>() {});
        }
    }

    private void addSortOptions() {
        View.OnClickListener l = new SortOptionClickListener();
        // Needs sortFields and dealsFilter from the constructor or onCreate, and sortOptionsLayout
        // from onCreateView.
        for (FieldDescriptor field : sortFields) {
            if (!field.isSortable()) {
                AppLog.debug("Skipping un-sortable field: " + field.getLabel());
                continue;
            }
            TextView view = createSortOptionView(field);
            view.setOnClickListener(l);
            // The option matching the current sort field gets an arrow at its end: the high-to-low
            // drawable for DESC and low-to-high for any other order. setSelected marks it selected
            // for the state-list background and text colors.
            if (field.getField().equals(dealsFilter.getSortCriteria().getField())) {
                // highlighted field
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                        ResourcesCompat.getDrawable(getResources(), SortCriteria.SortOrder.DESC == dealsFilter.getSortCriteria().getSortOrder() ?
                                R.drawable.deals_sort_high_low_action : R.drawable.deals_sort_low_high_action, null), null);
                view.setSelected(true);
            }

            sortOptionsLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private TextView createSortOptionView(FieldDescriptor field) {
        TextView view = new TextView(getContext());
        // The tag holds the field key that onClick compares with the current sort criteria.
        view.setTag(field.getField());
        view.setText(field.getLabel());
        view.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.deals_sort_text_bg_states));
        view.setClickable(true);
        view.setFocusable(true);
        // 16dp, converted to pixels, applied on all four sides.
        int padding = AppUtils.dpToPx(16);
        view.setPadding(padding, padding, padding, padding);
        view.setTextAppearance(R.style.TextAppearance_AppCompat_Body1);
        view.setTextColor(AppCompatResources.getColorStateList(getContext(), R.color.deals_sort_text_state_colors));
        return view;
    }

    private void setupBottomSheet(DialogInterface dialogInterface) {
        BottomSheetDialog bottomDialog = (BottomSheetDialog) dialogInterface;
        // design_bottom_sheet is the container id that the Material BottomSheetDialog uses for the
        // sheet.
        FrameLayout bottomSheet = bottomDialog.findViewById(R.id.design_bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Opens the sheet fully expanded instead of at its peek height.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root must be a LinearLayout, because the options are added to it before it
        // is returned.
        sortOptionsLayout = (LinearLayout) inflater.inflate(R.layout.activity_deals_sort_bottom_sheet, container, false);
        addSortOptions();
        return sortOptionsLayout;
    }

    @Override
    public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet's behavior can be looked up only once the dialog is shown, so the expansion
        // happens in the show listener.
        dialog.setOnShowListener(dialogInterface -> setupBottomSheet(dialogInterface));
        return dialog;
    }

    class SortOptionClickListener implements View.OnClickListener {
        /**
         * Builds criteria for a newly chosen field, taking the direction from the descriptor's
         * value type through getSortOrderForValueType. If no descriptor matches, it logs an error
         * and uses DESC.
         */
        private SortCriteria createSortOrder(JsonObject field) {
            for (FieldDescriptor fieldDescriptor : getSortFields(DealsSortBottomSheet.this)) {
                if (fieldDescriptor.getField().equals(field)) {
                    SortCriteria.SortOrder sortOrder = SortCriteria.SortOrder.getSortOrderForValueType(fieldDescriptor.getValueType());
                    SortCriteria criteria = new SortCriteria(field, sortOrder);
                    AppLog.debug("Creating new SortOrder: " + criteria);
                    return criteria;
                }
            }

            AppLog.error("Couldn't find ValueMetaData corresponding to the selected sorting field, returning default sorting field");
            // return default
            return new SortCriteria(field, SortCriteria.SortOrder.DESC);
        }

        @Override
        public void onClick(View v) {
            // Casts the tag set by createSortOptionView back to JsonObject.
            JsonObject tag = (JsonObject) v.getTag();
            // When the same field is chosen again, only the direction flips on the existing
            // criteria.
            if (getDealsFilter(DealsSortBottomSheet.this).getSortCriteria().getField().equals(tag)) {
                getDealsFilter(DealsSortBottomSheet.this).getSortCriteria().toggleSortOrder();
            } else {
                getDealsFilter(DealsSortBottomSheet.this).setSortCriteria(createSortOrder(tag));
            }

            // The filter is saved first and the parent is then asked to reload. The parent must be
            // a DealsFragment, or the cast throws.
            PreferencesCache.getInstance().setDealBoardOverrides(getDealsFilter(DealsSortBottomSheet.this));
            Fragment fragment = getParentFragment();
            if (fragment != null) {
                ((DealsFragment) fragment).loadDeals();
            }

            // Hides the sheet once the choice has been applied.
            getBottomSheetBehavior(DealsSortBottomSheet.this).setState(BottomSheetBehavior.STATE_HIDDEN);

            // Records the option's visible label and the final direction name, after any toggle.
            AnalyticsManager.getInstance().trackEventWithTwoParams(DealsPageEvent.DEALS_SORT_BY,
                    DealsProperty.SORT_BY, ((TextView) v).getText(),
                    DealsProperty.SORT_DIRECTION, getDealsFilter(DealsSortBottomSheet.this).getSortCriteria().getSortOrder().name());
        }
    }

    /**
     * These static accessors expose the sheet's state to the inner click listener.
     */
    static BottomSheetBehavior getBottomSheetBehavior(DealsSortBottomSheet fragment) {
        return fragment.bottomSheetBehavior;
    }

    static List<FieldDescriptor> getSortFields(DealsSortBottomSheet fragment) {
        return fragment.sortFields;
    }

    static BoardOverrides getDealsFilter(DealsSortBottomSheet fragment) {
        return fragment.dealsFilter;
    }
}
