/*
 * Shows an account's timeline of emails, calls and CRM updates in a RecyclerView, optionally
 * topped by an opportunity card. Incoming lists pass through submitList, which prepends the
 * header, drops CRM items that do not belong to that opportunity and hides every scheduled call
 * but the earliest before DiffUtil computes changes. The hidden calls are kept in a shared list
 * that the call rows read for their "more" label and that the expand/collapse toggle splices back
 * in or removes. Row and section headers come from each item's type and timestamp through the
 * SectionHeaderAdapter methods.
 */
package io.gong.mobileapp.screens.account;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.analytics2.AccountPageEvent;
import app.analytics2.ActivityProperty;
import app.analytics2.AnalyticsManager;
import app.util.AppLog;
import app.util.AppUtils;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;

import io.gong.mobileapp.R;
import io.gong.mobileapp.model.account.Account;
import io.gong.mobileapp.model.account.AccountActivityItem;
import io.gong.mobileapp.model.account.CallActivity;
import io.gong.mobileapp.model.account.CrmActivity;
import io.gong.mobileapp.model.account.EmailActivity;
import io.gong.mobileapp.model.account.Opportunity;
import io.gong.mobileapp.model.account.OpportunityHeaderActivity;
import io.gong.mobileapp.screens.deals.DealCardHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import decoration.SectionHeaderDecoration;

import dates.DateFormatter;

/**
 * Adapts the account's activities (calls, emails and CRM updates) to the activity list.
 */
public class AccountActivityAdapter extends ListAdapter<AccountActivityItem, RecyclerView.ViewHolder>
		implements SectionHeaderDecoration.SectionHeaderAdapter {
	/**
	 * Formats times such as 2:05 PM; the US locale fixes the AM/PM text regardless of device
	 * language.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.US);
	private final OnActivityClickListener clickListener;
	private final Context context;
	/**
	 * Scheduled calls hidden behind the earliest one, sorted by time, rebuilt on each submitList;
	 * binding and expand/collapse both read it.
	 */
	private final List<CallActivity> scheduledCalls = new ArrayList<>();
	private long accountId;
	private String accountName;
	private Account.CrmType timeRange;
	/**
	 * When set before submitList, an opportunity header row is inserted at position 0 and CRM
	 * items are filtered against its deal id.
	 */
	private AccountDetails opportunity;
	private int accentColor;
	private int primaryColor;
	private int scheduledCallColor;
	private int crmColor;
	private Drawable expandMoreIcon;
	private Drawable expandLessIcon;
	/**
	 * Call items also compare their collapsed and last-scheduled flags, so toggling
	 * expand/collapse counts as a content change and rebinds the row.
	 */
	private final static DiffUtil.ItemCallback<AccountActivityItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<AccountActivityItem>() {
		@Override
		public boolean areContentsTheSame(AccountActivityItem oldItem, AccountActivityItem newItem) {
			if (oldItem instanceof CallActivity && newItem instanceof CallActivity) {
				CallActivity oldCall = (CallActivity) oldItem;
				CallActivity newCall = (CallActivity) newItem;
				return oldCall.equals(newCall) &&
						oldCall.isCollapsed() == newCall.isCollapsed() &&
						oldCall.isLastScheduled() == newCall.isLastScheduled();
			} else {
				return oldItem.equals(newItem);
			}
		}

		@Override
		public boolean areItemsTheSame(AccountActivityItem oldItem, AccountActivityItem newItem) {
			// Items are matched by id, so an item whose flags changed is rebound in place rather
			// than removed and re-inserted.
			return oldItem.getId().equals(newItem.getId());
		}
	};

	AccountActivityAdapter(Context context, OnActivityClickListener clickListener) {
		super(DIFF_CALLBACK);
		this.context = context;
		this.clickListener = clickListener;
		// Colors and tinted icons are resolved once here so that binding does not look up
		// resources per row.
		loadColors(context);
		// Stable ids come from getItemId, which hashes the whole item.
		setHasStableIds(true);
	}

	/**
	 * Completed calls show an icon, a duration chip and a clock time; scheduled calls go to
	 * bindScheduledCall instead.
	 */
	private void bindCall(CallViewHolder holder, CallActivity call) {
		holder.activity = call;
		holder.title.setText(call.getTitle());
		holder.callOwner.setText(formatParticipants(call.getCallOwner()));
		holder.callParticipant.setText(formatParticipants(call.getCallWith()));
		if (!call.isScheduled()) {
			holder.icon.setImageResource(R.drawable.account_activity_item_call);
			holder.separator.setBackgroundResource(R.drawable.account_activity_call_vertical_line_color);
			holder.date.setVisibility(View.GONE);
			Double callDuration = call.getDuration();
			if (callDuration != null) {
				holder.durationChip.setVisibility(View.VISIBLE);
				// Duration is in seconds and is truncated before conversion to milliseconds, e.g.
				// 90.7 becomes 90 and then 90000 ms.
				holder.durationChip.setText(AppUtils.formatDuration(callDuration.intValue() * 1000));
			} else {
				holder.durationChip.setVisibility(View.GONE);
				AppLog.warn("Got call with no duration: " + call.getId());
			}
			holder.expandCollapse.setVisibility(View.GONE);
			holder.timeView.setText(TIME_FORMAT.format(call.getTimestamp().getDate()));
			// Holders are recycled, so every branch sets the separator's bottom anchor again;
			// addRule replaces any earlier anchor.
			alignBelow(holder.separator, holder.durationChip.getId());
		} else {
			bindScheduledCall(holder, call);
		}
	}

	private void bindCrm(CrmViewHolder holder, CrmActivity crm) {
		holder.activity = crm;
		// The CRM icon depends on the value set through setTimeRange, not on the item itself.
		holder.icon.setImageResource(AccountCrmHelper.crmIconFor(timeRange));
		holder.separator.setBackgroundColor(crmColor);
		holder.time.setText(TIME_FORMAT.format(crm.getTimestamp().getDate()));
		holder.title.setText(context.getString(R.string.account_crm_activity_title));

		// Only CHANGE events show an old-to-new value pair; every other subtype is shown as a
		// single status line.
		if (crm.getSubType() == Opportunity.OpportunityEventType.CHANGE) {
			List<CrmChange> crmChangeItems = AccountCrmHelper.buildChangeItems(crm);
			bindCrmChanges(holder, crmChangeItems);
		} else {
			List<CrmChange> crmStatusItems = AccountCrmHelper.buildNewItems(crm);
			bindCrmStatus(holder, crm, crmStatusItems);
		}
	}

	/**
	 * Shows the first change as "TITLE: old → new" and counts the rest, e.g. 3 changes show the
	 * first and "2 more updates". An empty list leaves the views untouched.
	 */
	private void bindCrmChanges(CrmViewHolder holder, List<CrmChange> crmChangeItems) {
		if (crmChangeItems.size() > 0) {
			CrmChange crmHistoryItem = crmChangeItems.get(0);
			holder.itemTitle.setVisibility(View.VISIBLE);
			holder.newValue.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.VISIBLE);
			holder.moreUpdates.setVisibility(View.VISIBLE);
			holder.itemTitle.setText(context.getString(crmHistoryItem.getTitleRes()).toUpperCase());
			holder.oldValue.setText(crmHistoryItem.getOldValue());
			holder.newValue.setText(crmHistoryItem.getNewValue());
			int moreChanges = crmChangeItems.size() - 1;
			if (moreChanges > 0) {
				holder.moreUpdates.setVisibility(View.VISIBLE);
				holder.moreUpdates.setText(String.format(context.getString(R.string.account_crm_activity_more_updates), moreChanges));
			} else {
				holder.moreUpdates.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hides the change-specific views and reuses the oldValue text for the event's title.
	 */
	private void bindCrmStatus(CrmViewHolder holder, CrmActivity crm, List<CrmChange> crmStatusItems) {
		if (crmStatusItems.size() > 0) {
			holder.itemTitle.setVisibility(View.GONE);
			holder.newValue.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.GONE);
			holder.moreUpdates.setVisibility(View.GONE);
			holder.oldValue.setText(AccountCrmHelper.titleForEvent(crm.getSubType()));
		}
	}

	private void bindEmail(EmailViewHolder holder, EmailActivity email) {
		holder.activity = email;
		holder.icon.setImageResource(email.isInbound() ? R.drawable.account_activity_email_inbound : R.drawable.account_activity_email_outbound);
		holder.separator.setBackgroundColor(email.isInbound() ? accentColor : primaryColor);
		holder.from.setText(formatAddress(email.getFrom()));
		holder.time.setText(TIME_FORMAT.format(email.getTimestamp().getDate()));
		// Builds the recipient line from at most two addresses plus a count, e.g. four recipients
		// give "To" + "A, B +2".
		StringBuilder textBuilder = new StringBuilder(context.getString(R.string.to));
		List<EmailActivity.EmailAddress> emailTo = email.getTo();
		if (!emailTo.isEmpty()) {
			for (int i = 0; i < Math.min(2, emailTo.size()); i++) {
				textBuilder.append(formatAddress(emailTo.get(i)));
				textBuilder.append(", ");
			}

			// Removes the trailing ", " added after the last shown address.
			textBuilder.delete(textBuilder.length() - 2, textBuilder.length());
			if (emailTo.size() - 2 > 0) {
				textBuilder.append(" +").append(emailTo.size() - 2);
			}
			holder.to.setText(textBuilder);
		} else {
			holder.to.setText("");
		}
		holder.synopsis.setText(email.getSynopsis());
		holder.subject.setText(email.getSubject());

		if (email.getEmailTags() != null) {
			// The tag box is cleared first because a recycled holder may still hold tag views from
			// another email.
			holder.tagsSummary.removeAllViews();
			holder.tagsSummary.setVisibility(View.VISIBLE);
			alignBelow(holder.separator, holder.tagsSummary.getId());

			List<String> tags = new ArrayList<>(email.getEmailTags());
			// A "+N" chip is inserted at index 2 and only the first three entries are drawn, e.g.
			// tags a,b,c,d,e display a, b and "+3"; with two or fewer tags all are shown.
			if (tags.size() > 2) {
				tags.add(2, "+" + (tags.size() - 2));
			}

			for (int i = 0; i < Math.min(3, tags.size()); i++) {
				String tag = tags.get(i);
				TextView textView = AccountCrmHelper.createTagView(context, tag);
				FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
						FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.rightMargin = AppUtils.dpToPx(5);
				layoutParams.bottomMargin = AppUtils.dpToPx(5);
				holder.tagsSummary.addView(textView, layoutParams);
			}
		} else {
			holder.tagsSummary.setVisibility(View.GONE);
			alignBelow(holder.separator, holder.subject.getId());
		}
	}

	private void bindScheduledCall(CallViewHolder holder, CallActivity call) {
		holder.icon.setImageResource(R.drawable.account_activity_item_call_scheduled);
		holder.separator.setBackgroundColor(scheduledCallColor);
		holder.date.setVisibility(View.VISIBLE);
		holder.date.setText(DateFormatter.format(holder.date.getContext(), call.getTimestamp().getDate()));
		holder.durationChip.setVisibility(View.GONE);
		// The toggle appears on the earliest call while it is collapsed and on the last hidden
		// call once expanded, so it ends up under the last visible scheduled call.
		if (call.isLastScheduled() || call.isCollapsed()) {
			holder.expandCollapse.setVisibility(View.VISIBLE);
			holder.expandCollapse.setOnClickListener(holder::onExpandCollapseClicked);
			// The count is the number of hidden calls, e.g. four scheduled calls give "3 more".
			String title = call.isCollapsed() ? context.getString(R.string.x_more, scheduledCalls.size()) : context.getString(R.string.less);
			Drawable icon = call.isCollapsed() ? expandMoreIcon : expandLessIcon;
			holder.expandCollapse.setText(title);
			holder.expandCollapse.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
			alignBelow(holder.separator, holder.expandCollapse.getId());
		} else {
			alignBelow(holder.separator, holder.date.getId());
			holder.expandCollapse.setVisibility(View.GONE);
		}
		holder.timeView.setText(R.string.scheduled);
	}

	/**
	 * Filters out crm activities that are irrelevant for the opportunity shown in the header.
	 */
	private void filterCrmByOpportunity(List<AccountActivityItem> items) {
		List<AccountActivityItem> irrelevantCrmItems = new ArrayList<>();
		String opportunityIdFromOppHeader = null;
		// The header, when present, is always at index 0 because submitList inserts it there
		// before calling this.
		if (!items.isEmpty() && items.get(0) instanceof OpportunityHeaderActivity) {
			opportunityIdFromOppHeader = ((OpportunityHeaderActivity) items.get(0)).getOpportunity().getDealId();
		}

		for (AccountActivityItem item : items) {
			if (item.getType().equals(AccountActivityItem.ActivityType.CRM)) {
				CrmActivity crm = (CrmActivity) item;
				if (TextUtils.isEmpty(opportunityIdFromOppHeader)) {
					irrelevantCrmItems.add(item);
				} else if (!crm.getOpportunityId().equals(opportunityIdFromOppHeader)) {
					irrelevantCrmItems.add(item);
				} else if (crm.getSubType() == Opportunity.OpportunityEventType.FUTURE_CLOSE_DATE
						|| crm.getSubType() == Opportunity.OpportunityEventType.OVERDUE_CLOSE_DATE) {
					irrelevantCrmItems.add(item);
				}
			}
		}

		if (!irrelevantCrmItems.isEmpty()) {
			// Removal is deferred until after the loop to avoid modifying the list while iterating
			// it.
			items.removeAll(irrelevantCrmItems);
			AppLog.debug("Filtered " + irrelevantCrmItems.size() + " crm activities by opportunity");
		}

	}

	/**
	 * If the given name is not blank, returns it.
	 * Otherwise, attempts to extract a friendly name from the address.
	 */
	private String formatAddress(EmailActivity.EmailAddress emailAddress) {
		if (emailAddress == null) {
			return "";
		}

		String name = emailAddress.getName();
		// Names that start with "JSON" are ignored and the address is used instead.
		if (!TextUtils.isEmpty(name) && !name.startsWith("JSON")) {
			return name;
		}

		String address = emailAddress.getAddress();
		// For addresses containing "=", only the text after the last one is shown, e.g. "a=b=c"
		// shows "c".
		if (address.contains("=")) {
			return address.substring(address.lastIndexOf("=") + 1);
		} else {
			return address;
		}
	}

	/**
	 * Joins full name and title with ", ", then joins that with the company name using ". ".
	 */
	private static String formatParticipants(CallActivity.CallParticipant participants) {
		if (participants != null) {
			return AppUtils.joinNonEmpty(
					AppUtils.joinNonEmpty(participants.getFullName(), participants.getTitle(), ", "),
					participants.getCompanyName(), ". ");
		}
		return "";
	}

	/**
	 * Keeps only the earliest scheduled call in the list and collapses the rest behind it.
	 */
	private void collapseScheduledCalls(List<AccountActivityItem> items) {
		// The earliest scheduled call stays in the list; the rest are stored here and removed from
		// items.
		scheduledCalls.clear();
		for (AccountActivityItem item : items) {
			if (item instanceof CallActivity) {
				CallActivity callItem = (CallActivity) item;
				if (callItem.isScheduled()) {
					scheduledCalls.add(callItem);
				}
			}
		}
		Collections.sort(scheduledCalls, new Comparator<CallActivity>() {
			@Override
			public int compare(CallActivity call1, CallActivity call2) {
				return Long.compare(call1.getTimestamp().getMillis(), call2.getTimestamp().getMillis());
			}
		});
		// Example: calls at 30, 10 and 20 sort to 10, 20, 30; 10 stays visible and collapsed, 20
		// and 30 are hidden, and 30 is marked last scheduled. A single scheduled call leaves
		// nothing hidden and is not marked collapsed.
		CallActivity firstCall = scheduledCalls.size() > 0 ? scheduledCalls.remove(0) : null;
		if (!scheduledCalls.isEmpty()) {
			firstCall.setCollapsed(true);
			scheduledCalls.get(scheduledCalls.size() - 1).setLastScheduled(true);
			items.removeAll(scheduledCalls);
			AppLog.debug("Filtered " + scheduledCalls.size() + " collapsed scheduled calls");
		}
	}

	private void loadColors(Context context) {
		accentColor = ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, null);
		primaryColor = ResourcesCompat.getColor(context.getResources(), R.color.colorPrimary, null);
		scheduledCallColor = ResourcesCompat.getColor(context.getResources(), R.color.gong_purple_20, null);
		crmColor = ResourcesCompat.getColor(context.getResources(), R.color.gong_blue_80, null);
		expandMoreIcon = AppUtils.getTintedDrawable(context, R.drawable.expand_more_black, R.color.link_secondary);
		expandLessIcon = AppUtils.getTintedDrawable(context, R.drawable.expand_less_black, R.color.link_secondary);
	}

	/**
	 * Rebuilds the list with the hidden calls inserted right after the first scheduled call or
	 * removed again, and submits it straight to the base class so the header and filtering are not
	 * applied a second time.
	 */
	private void setScheduledCallsExpanded(boolean expanded) {
		List<AccountActivityItem> newList = new ArrayList<>(getCurrentList());
		int callPosition = getOpportunityHeaderOffset();
		// The cast requires the row after the header offset to be a call. The item is cloned
		// because the current list still references the original; changing the flag in place would
		// make old and new equal and DiffUtil would not rebind the row.
		CallActivity firstScheduledCall = (CallActivity) newList.get(callPosition).clone();
		firstScheduledCall.setCollapsed(!expanded);
		newList.set(callPosition, firstScheduledCall);
		if (expanded) {
			newList.addAll(callPosition + 1, scheduledCalls);
		} else {
			newList.removeAll(scheduledCalls);
		}
		super.submitList(newList);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AccountActivityItem item = getItem(position);
		// Each branch casts the holder, which relies on getItemViewType and onCreateViewHolder
		// mapping each type to the same number.
		switch (item.getType()) {
			case OPPORTUNITY_HEADER:
				DealCardHelper.bindDealViewHolder(context, (DealCardHelper.DealViewHolder) holder, ((OpportunityHeaderActivity) item).getOpportunity());
				break;
			case EMAIL:
				bindEmail((EmailViewHolder) holder, (EmailActivity) item);
				break;
			case CALL:
				bindCall((CallViewHolder) holder, (CallActivity) item);
				break;
			case CRM:
				bindCrm((CrmViewHolder) holder, (CrmActivity) item);
				break;
			default:
				throw new IllegalArgumentException("Unsupported activity type: " + item.getType());
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The view type numbers here must match those returned by getItemViewType.
		switch (viewType) {
			case 1:
				DealCardHelper.DealViewHolder holder = new DealCardHelper.DealViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.deals_rv_item, parent, false));
				holder.setBottomMargin(AppUtils.dpToPx(8));
				return holder;
			case 2:
				return new EmailViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.activity_account_rv_email_item, parent, false));
			case 3:
				return new CallViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.activity_account_rv_call_item, parent, false));
			case 4:
				return new CrmViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.activity_account_rv_crm_item, parent, false));
			default:
				throw new IllegalArgumentException("Unsupported view type = " + viewType);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the item's hashCode, so ids stay stable only while each item's hash stays the
		// same.
		return getItem(position).hashCode();
	}

	@Override
	public void submitList(List<AccountActivityItem> items) {
		if (items != null) {
			if (opportunity != null) {
				// The opportunity and account name must be set before this call for the header to
				// appear.
				items.add(0, new OpportunityHeaderActivity(accountName, opportunity));
			}
			filterCrmByOpportunity(items);
			// Collapsing runs after CRM filtering and header insertion, so it sees the final list.
			collapseScheduledCalls(items);
			super.submitList(items);
		} else {
			AppLog.error("Got null activity list");
		}
	}

	@Override
	public int getItemViewType(int position) {
		switch (getItem(position).getType()) {
			case OPPORTUNITY_HEADER:
				return 1;
			case EMAIL:
				return 2;
			case CALL:
				return 3;
			case CRM:
				return 4;
			default:
				throw new IllegalArgumentException("Unsupported activity type: " + getItem(position).getType());
		}
	}

	@Override
	public String getHeaderText(int position) {
		AccountActivityItem item = getItem(position);
		if (item instanceof CallActivity && ((CallActivity) item).isScheduled()) {
			return context.getString(R.string.scheduled_call);
		}
		
		if (item.getTimestamp() == null) {
			return context.getString(R.string.scheduled_call);
		} else {
			return DateFormatter.format(context, item.getTimestamp().getDate());
		}
	}

	@Override
	public long getHeaderId(int position) {
		if (getItem(position) instanceof OpportunityHeaderActivity) {
			// The header card gets -1, which cannot collide with the masked ids below.
			return -1;
		} else {
			// Masking with 0xFFFFFFF keeps 28 bits, so the id is never negative; rows with equal
			// header text share one section.
			return getHeaderText(position).hashCode() & 0xFFFFFFF;
		}
	}

	/**
	 * Aligns the bottom edge of the given view with the bottom edge of the anchor view.
	 */
	private void alignBelow(View alignedWithBottom, int anchorId) {
		// The cast requires the view's parent to be a RelativeLayout.
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) alignedWithBottom.getLayoutParams();
		layout.addRule(RelativeLayout.ALIGN_BOTTOM, anchorId);
	}

	private int getOpportunityHeaderOffset() {
		// Needs a non-empty list; it returns 1 when the header card occupies position 0, else 0.
		return (getItem(0) instanceof OpportunityHeaderActivity) ? 1 : 0;
	}

	AccountDetails getOpportunity() {
		return opportunity;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	/**
	 * Read when CRM rows are bound, so it should be set before the list is shown.
	 */
	void setTimeRange(Account.CrmType timeRange) {
		this.timeRange = timeRange;
	}

	void setOpportunity(AccountDetails opportunity) {
		this.opportunity = opportunity;
	}

	public interface OnActivityClickListener {
		/**
		 * Receives the item and one child view of the row, such as the email subject or call
		 * title.
		 */
		void onActivityClick(AccountActivityItem activity, View v);
	}

	class EmailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final ImageView icon;
		private final View separator;
		private final TextView subject;
		private final TextView from;
		private final TextView to;
		private final TextView synopsis;
		private final TextView time;
		private final FlexboxLayout tagsSummary;
		/**
		 * Set on each bind so that a click reports the item currently shown by this recycled row.
		 */
		private AccountActivityItem activity;

		EmailViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			icon = itemView.findViewById(R.id.image_view_email_activity_icon);
			separator = itemView.findViewById(R.id.view_email_activity_separator);
			from = itemView.findViewById(R.id.text_view_email_activity_from);
			time = itemView.findViewById(R.id.text_view_email_activity_time);
			to = itemView.findViewById(R.id.text_view_email_activity_to);
			synopsis = itemView.findViewById(R.id.text_view_email_activity_synopsis);
			subject = itemView.findViewById(R.id.text_view_email_activity_subject);
			tagsSummary = itemView.findViewById(R.id.flex_box_email_tags_summary);
		}

		@Override
		public void onClick(View v) {
			clickListener.onActivityClick(activity, subject);
		}
	}

	class CallViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final ImageView icon;
		private final View separator;
		private final TextView title;
		private final TextView callOwner;
		private final TextView callParticipant;
		private final TextView date;
		private final Chip durationChip;
		private final TextView expandCollapse;
		private final TextView timeView;
		private AccountActivityItem activity;

		CallViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			icon = itemView.findViewById(R.id.image_view_call_activity_icon);
			separator = itemView.findViewById(R.id.view_call_activity_vertical_separator);
			title = itemView.findViewById(R.id.text_view_call_activity_title);
			callOwner = itemView.findViewById(R.id.text_view_call_activity_call_owner);
			callParticipant = itemView.findViewById(R.id.text_view_call_activity_call_participant);
			date = itemView.findViewById(R.id.text_view_call_activity_date);
			durationChip = itemView.findViewById(R.id.chip_account_call_activity_call_time);
			expandCollapse = itemView.findViewById(R.id.text_view_call_activity_expand_collapse);
			// The expand/collapse click is wired here only if hidden scheduled calls exist when
			// this holder is created; binding a scheduled call wires it again.
			if (!scheduledCalls.isEmpty()) {
				expandCollapse.setOnClickListener(this::onExpandCollapseClicked);
			}
			timeView = itemView.findViewById(R.id.text_view_call_activity_time);
		}

		private void onExpandCollapseClicked(View view) {
			AnalyticsManager.getInstance().trackEventWithParam(
					AccountPageEvent.ACCOUNT_SCHEDULED_SHOW_MORE,
					ActivityProperty.ACCOUNT_ID, accountId);
			// Expands when any hidden call is missing from the current list, and collapses
			// otherwise.
			boolean expand = !getCurrentList().containsAll(scheduledCalls);
			setScheduledCallsExpanded(expand);
		}

		@Override
		public void onClick(View v) {
			// Passes the title view, not the clicked row, to the listener.
			clickListener.onActivityClick(activity, title);
		}
	}

	class CrmViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final View separator;
		private final ImageView icon;
		private final TextView title;
		private final TextView itemTitle;
		private final TextView oldValue;
		private final ImageView arrow;
		private final TextView newValue;
		private final TextView moreUpdates;
		private final TextView time;
		private AccountActivityItem activity;

		CrmViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
			icon = itemView.findViewById(R.id.image_view_crm_activity_icon);
			separator = itemView.findViewById(R.id.view_crm_activity_separator);
			title = itemView.findViewById(R.id.text_view_crm_activity_title);
			itemTitle = itemView.findViewById(R.id.text_view_crm_item_title);
			oldValue = itemView.findViewById(R.id.text_view_crm_change_old_value);
			newValue = itemView.findViewById(R.id.text_view_crm_change_new_value);
			moreUpdates = itemView.findViewById(R.id.text_view_crm_change_more_updates);
			time = itemView.findViewById(R.id.text_view_crm_activity_time);
			arrow = itemView.findViewById(R.id.image_view_crm_change_arrow);
		}

		@Override
		public void onClick(View view) {
			// Passes the CRM item-title view to the listener, even for status rows where it is
			// hidden.
			clickListener.onActivityClick(activity, itemTitle);
		}
	}
}
