/*
 * Shows card point transactions as rows with a date, a time and a signed, colored point amount. It
 * keeps the full list given to setList and a separate filtered copy, which is what getView and
 * getCount read. Filtering rebuilds the filtered copy from the full list, sorted newest first, and
 * ignores the constraint text except for logging. Because the full list is set only by setList,
 * setList has to be called before filtering, and it sends no change notification itself.
 */
package com.syviria.fans.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.syviria.fans.R;
import com.syviria.fans.api.CardHistory;
import com.syviria.fans.util.LogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.LocalDateTime;

public class PointHistoryAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = PointHistoryAdapter.class.getSimpleName();

	/**
	 * Groups thousands with commas and always prints at least one digit; for example, 1234567
	 * becomes "1,234,567" and 0 becomes "0".
	 */
	private static final DecimalFormat FORMATTER = new DecimalFormat("###,###,##0");

	/**
	 * Static data structure to inflate and hold views.
	 */
	private static class PointHistoryViewHolder {
		public TextView txtDate;
		public TextView txtTime;
		public TextView txtPoints;
	}

	private static class PointHistoryComparator implements Comparator<CardHistory> {

		@Override
		public int compare(CardHistory PointHistoryL, CardHistory PointHistoryR) {
			LocalDateTime timeL = PointHistoryL.getTransactionDate();
			LocalDateTime timeR = PointHistoryR.getTransactionDate();
			// Sorts by transaction date, newest first, when both entries have a date. If either
			// date is missing, it falls back to the point id, also in descending order.
			return timeR != null && timeL != null ? timeR.compareTo(timeL) : PointHistoryR.getPointId().compareTo(PointHistoryL.getPointId());
		}

	}

	private Context context;
	private Filter filter;
	private PointHistoryComparator comparator;

	/**
	 * Holds the list passed to setList by reference, without copying it.
	 */
	private List<CardHistory> original;

	/**
	 * Holds the rows shown on screen. setList and publishResults replace its contents.
	 */
	private List<CardHistory> filtered;

	public PointHistoryAdapter(Context context) {
		this.context = context;
		this.comparator = new PointHistoryComparator();
		this.filtered = new ArrayList<CardHistory>();
	}

	public PointHistoryAdapter(Context context, List<CardHistory> histories) {
		this(context);
		this.setList(histories);
	}

	@Override
	public int getCount() {
		return this.filtered.size();
	}

	@Override
	public Object getItem(int position) {
		return this.filtered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PointHistoryViewHolder holder;
		if (convertView == null) {
			LayoutInflater lf = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = lf.inflate(R.layout.view_history_list_item, null);

			holder = new PointHistoryViewHolder();
			holder.txtDate = (TextView) convertView.findViewById(R.id.history_list_item_date);
			holder.txtTime = (TextView) convertView.findViewById(R.id.history_list_item_time);
			holder.txtPoints = (TextView) convertView.findViewById(R.id.history_list_item_points);

			convertView.setTag(holder);
		} else {
			holder = (PointHistoryViewHolder) convertView.getTag();
		}

		final CardHistory cardHistory = filtered.get(position);
		// Set "date" and "time" to holder.txtDate and holder.txtTime both.
		LocalDateTime txnDate = cardHistory.getTransactionDate();
		// An entry without a transaction date shows no date and time.
		holder.txtDate.setText(txnDate == null ? "" : txnDate.toString("yyyy-MM-dd"));
		holder.txtTime.setText(txnDate == null ? "" : txnDate.toString("HH:mm"));
		// The formatter already writes the minus sign for negative values, so only zero and
		// positive values get a "+" prefix. For example, 500 shows as "+500", -250 shows as "-250"
		// and 0 shows as "+0".
		holder.txtPoints.setText(new StringBuilder().append(cardHistory.getPoint() < 0 ? "" : "+").append(FORMATTER.format(cardHistory.getPoint())).toString());
		// Zero and positive amounts are shown in green, and negative amounts in red.
		holder.txtPoints.setTextColor(cardHistory.getPoint() >= 0 ? this.context.getResources().getColor(R.color.color_green) : this.context.getResources()
				.getColor(R.color.color_red));

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			// For creating a new instance of a filter object.
			filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// A non-empty result replaces the shown rows and sorts them again.
					if (results.count > 0) {
						filtered.clear();
						filtered.addAll((List<CardHistory>) results.values);
						Collections.sort(filtered, comparator);
						notifyDataSetChanged();
					} else {
						// The list is empty since there are no results matching the filter.
						filtered.clear();
						// An empty result clears the shown rows and invalidates the adapter.
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// Prepare an instance of the result object.
					FilterResults results = new FilterResults();

					// The constraint is only logged. No entry is excluded by it.
					LogUtil.d(TAG, String.format("filter criteria=%s", constraint.toString()));

					List<CardHistory> filteredPointHistorys = new ArrayList<CardHistory>();
					// Copies every entry from the full list, so the result always has the same
					// size as that list.
					filteredPointHistorys.addAll(original);

					Collections.sort(filteredPointHistorys, comparator);

					results.count = filteredPointHistorys.size();
					results.values = filteredPointHistorys;

					return results;
				}
			};
		}

		return this.filter;
	}

	public void setList(List<CardHistory> histories) {
		this.original = histories;
		// The filtered list is a new copy, so later filtering does not change the caller's list.
		this.filtered = new ArrayList<CardHistory>(histories);
	}

}
