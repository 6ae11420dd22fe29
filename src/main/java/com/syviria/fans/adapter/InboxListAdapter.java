/*
 * Lists member inbox messages, one row each, showing the title, body text, creation date and an
 * unread marker. Rows work in two modes chosen by showDelete. In normal mode a tap hands the
 * message to the listener as a selection. In delete mode a tap toggles the message's delete mark,
 * tells the listener and redraws the rows so the checkbox updates. The message list is held by
 * reference, so sort and the filter reorder or refill the caller's own list, and both sort with a
 * comparator that puts the newest messages first.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.syviria.fans.R;
import com.syviria.fans.api.MemberMessageResponse.MemberMessageResponseData;
import com.syviria.fans.api.MemberMessageResponse.MemberMessageResponseData.MemberMessage;
import com.syviria.fans.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.LocalDateTime;

public class InboxListAdapter extends BaseAdapter implements Filterable {

	public interface OnListItemSelectListener {
		void onListItemSelected(final MemberMessageResponseData.MemberMessage memberInbox);
	}

	private static final String TAG = InboxListAdapter.class.getSimpleName();

	public static final InboxComparator COMPARATOR = new InboxComparator();

	/**
	 * Static, so the comparator assigned in the constructor is shared by every instance; sort and
	 * the filter both use it.
	 */
	protected static InboxComparator comparator;

	private Filter filter;

	private boolean showDelete;

	private List<MemberMessage> memberMessage;

	protected Context context;

	protected ImageLoader imageLoader;

	private InboxListDeleteListener listener;

	private static class InboxViewHolder {

		public View rlContainer;
		public ImageView imgNew;
		public TextView txtDescription;
		public TextView txtDetail;
		public TextView txtDate;
		public View llDelete;
		public ImageView imgDelete;

	}

	public InboxListAdapter(final Context context, InboxListDeleteListener listener) {
		this.context = context;
		this.listener = listener;
		this.memberMessage = new ArrayList<MemberMessage>();
		this.comparator = COMPARATOR;

		imageLoader = ImageCacheManager.getInstance().getImageLoader();
	}

	public InboxListAdapter(final Context context, InboxListDeleteListener listener, final List<MemberMessage> inboxes) {
		this(context, listener);

		setList(inboxes);
	}

	@Override
	public int getCount() {
		return getList().size();
	}

	@Override
	public Object getItem(final int position) {
		return getList().get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The row id is the position, so it changes when the list is sorted or filtered.
		return position;
	}

	public void sort() {
		Collections.sort(getList(), comparator);
		notifyDataSetChanged();
	}

	public void showDelete(final boolean showDelete) {
		// Takes effect only when rows are next drawn, since this does not call
		// notifyDataSetChanged.
		this.showDelete = showDelete;
	}

	public void setList(final List<MemberMessage> memberMessage) {
		// The given list is kept, not copied, and must not be null because getCount calls size on
		// it.
		this.memberMessage = memberMessage;
		notifyDataSetChanged();
	}

	public List<MemberMessage> getList() {
		return memberMessage;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final MemberMessage memberMessage = getList().get(position);

		InboxViewHolder holder;

		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.view_inbox_item, null);

			holder = new InboxViewHolder();
			holder.rlContainer = convertView.findViewById(R.id.inbox_list_container);
			holder.imgNew = (ImageView) convertView.findViewById(R.id.inbox_list_item_new);
			holder.txtDescription = (TextView) convertView.findViewById(R.id.inbox_list_item_description);
			holder.txtDetail = (TextView) convertView.findViewById(R.id.inbox_list_item_detail);
			holder.txtDate = (TextView) convertView.findViewById(R.id.inbox_list_item_date);
			holder.llDelete = convertView.findViewById(R.id.inbox_list_item_ll_delete);
			holder.imgDelete = (ImageView) convertView.findViewById(R.id.inbox_list_item_img_delete);

			// Each row is one fifth of the screen height, so a 1920-pixel screen gives 384-pixel
			// rows. This is set only when a row is first created, and recycled rows keep their
			// layout params.
			holder.rlContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, context.getResources().getDisplayMetrics().heightPixels / 5));

			convertView.setTag(holder);

		} else {
			holder = (InboxViewHolder) convertView.getTag();
		}

		holder.txtDate = (TextView) convertView.findViewById(R.id.inbox_list_item_date);

		holder.txtDescription.setText(memberMessage.getMessageTitle());
		holder.txtDetail.setText(memberMessage.getMessageBodyChar());
		// A message with no created date gets an empty date, so a recycled row does not keep the
		// date of the message it showed before.
		if (memberMessage.getFormattedCreatedOn() == null) {
			holder.txtDate.setText("");
		} else {
			holder.txtDate.setText(memberMessage.getFormattedCreatedOn().toString("yyyy-MM-dd"));
		}
		holder.imgNew.setVisibility(memberMessage.isRead() ? View.GONE : View.VISIBLE);

		// In delete mode the checkbox image follows the mark, but its container shows only for
		// marked messages. Outside delete mode both are hidden.
		if (showDelete) {
			holder.llDelete.setVisibility(memberMessage.isMarkDelete() ? View.VISIBLE : View.GONE);
			holder.imgDelete.setImageResource(memberMessage.isMarkDelete() ? R.drawable.checkbox_on : R.drawable.checkbox_off);
			holder.imgDelete.setVisibility(View.VISIBLE);

		} else {
			holder.llDelete.setVisibility(View.GONE);
			holder.imgDelete.setVisibility(View.GONE);
		}

		// A new listener is set on every bind, so it captures the message at this position and not
		// the one a recycled row showed before.
		holder.rlContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				if (showDelete) {
					memberMessage.setMarkDelete(!memberMessage.isMarkDelete());
					listener.onInboxDelete();
				} else {
					listener.onInboxSelect(memberMessage);
				}
				notifyDataSetChanged();
			}
		});

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {

				@Override
				protected void publishResults(final CharSequence constraint, final FilterResults results) {
					// Only read messages are kept. When none match, the list stays as it was and
					// the views are told the data is invalid.
					if (results.count > 0) {
						// noinspection Unchecked
						getList().clear();
						getList().addAll((List<MemberMessage>) results.values);
						Collections.sort(getList(), comparator);
						notifyDataSetChanged();

					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(final CharSequence constraint) {
					FilterResults results = new FilterResults();

					List<MemberMessage> matchedMemberMessage = new ArrayList<MemberMessage>();
					// Filters the current list, so a later run only sees what the last run left.
					for (final MemberMessage memberMessage : getList()) {
						if (memberMessage.isRead()) {
							matchedMemberMessage.add(memberMessage);
						}
					}

					results.count = matchedMemberMessage.size();
					results.values = matchedMemberMessage;

					return results;
				}
			};
		}

		return filter;
	}

	private static class InboxComparator implements Comparator<MemberMessage> {

		@Override
		public int compare(MemberMessage lhs, MemberMessage rhs) {
			// Sorts newest first by reversing the arguments; messages without a created date go
			// last.
			LocalDateTime lDate = lhs.getFormattedCreatedOn(), rDate = rhs.getFormattedCreatedOn();
			if (lDate == null || rDate == null) {
				// Example: a null lhs with a dated rhs gives 1 - 0 = 1, so lhs sorts after rhs.
				// Two null dates give 0 and keep their order, since Collections.sort is stable.
				return (lDate == null ? 1 : 0) - (rDate == null ? 1 : 0);
			}
			return rDate.compareTo(lDate);
		}
	}

	/**
	 * Implemented by the list's owner. onInboxDelete is called after each mark toggle, and
	 * onInboxSelect is called on a tap outside delete mode.
	 */
	public interface InboxListDeleteListener {
		void onInboxDelete();

		void onInboxSelect(final MemberMessage memberMessage);
	}
}
