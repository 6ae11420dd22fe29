/*
 * Shows card transaction history as rows giving the transaction date, the time, and a signed money
 * amount in green or red. The adapter holds the caller's list as the original and a separate copy
 * as the filtered list; getCount, getItem and getView read only the copy. Running the filter
 * rebuilds that copy from the whole original, newest first. Only the filter sorts, so the order
 * after setList is the caller's order until a filter pass.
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

public class WalletHistoryAdapter extends BaseAdapter implements Filterable {

	private static final String TAG = WalletHistoryAdapter.class.getSimpleName();
	
	/**
	 * For example, 1234.5 formats as "$1,234.50"; a negative value gets a leading minus, giving
	 * "-$20.00".
	 */
	private static final DecimalFormat FORMATTER = new DecimalFormat("$###,###,##0.00");
	
	private Context context;
	
	private CardHistoryComparator comparator;
	
	/**
	 * filtered is owned by the adapter, while original keeps the caller's list by reference, so
	 * the caller's later edits appear after the next filter pass.
	 */
	private List<CardHistory> filtered;
	private List<CardHistory> original;
	private Filter filter;
	
	public WalletHistoryAdapter(Context context) {
		
		this.context = context;
		this.comparator = new CardHistoryComparator();
		this.filtered = new ArrayList<CardHistory>();
	}

	public WalletHistoryAdapter(Context context, List<CardHistory> historys) {
		
		this(context);
		setList(historys);	
	}
	
	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public Object getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    // get holder
        CardHistoryViewHolder holder;
        if (convertView == null) {

            // inflate new view
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_history_list_item, null);

            // cache holder
            holder = new CardHistoryViewHolder();
            holder.txtDate = (TextView) convertView.findViewById(R.id.history_list_item_date);
            holder.txtTime = (TextView) convertView.findViewById(R.id.history_list_item_time);
            holder.txtAmount = (TextView) convertView.findViewById(R.id.history_list_item_points);
            convertView.setTag(holder);

        } else {

            // get cached holder
            holder = (CardHistoryViewHolder) convertView.getTag();
        }
        
        // get CardHistory data
        final CardHistory cardHistory = filtered.get(position);
        
        // update views
        LocalDateTime txnDate = cardHistory.getTransactionDate();
        holder.txtDate.setText(txnDate == null ? "" : txnDate.toString("yyyy-MM-dd"));
        holder.txtTime.setText(txnDate == null ? "" : txnDate.toString("HH:mm"));
        // The plus sign is added only for non-negative amounts, so zero shows as "+$0.00" in
        // green. Negative amounts already carry the formatter's minus.
        holder.txtAmount.setText((cardHistory.getAmount().doubleValue() < 0 ? "" : "+")
        		+ FORMATTER.format(cardHistory.getAmount()));
        holder.txtAmount.setTextColor(cardHistory.getAmount().doubleValue() >= 0 ?
        		context.getResources().getColor(R.color.color_green) :
        		context.getResources().getColor(R.color.color_red));

        return convertView;
	}

	@Override
	public Filter getFilter() {

		if (filter == null) {
			filter = new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					if (results.count > 0) {
						
						filtered.clear();
						filtered.addAll((List<CardHistory>) results.values);
						// The matches arrive already sorted; this sort orders the copy again
						// before notifying.
						Collections.sort(filtered, comparator);
						notifyDataSetChanged();
					} else {
						filtered.clear();
						notifyDataSetInvalidated();
					}
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					
					FilterResults results = new FilterResults();
					
					// The constraint is only logged, and must be non-null because toString is
					// called on it; it never narrows the results.
					LogUtil.d(TAG, String.format("filter criteria=%s", constraint.toString()));
					
					List<CardHistory> matched = new ArrayList<CardHistory>();
					// Requires setList to have run first: with the one-argument constructor,
					// original is null and addAll throws.
					matched.addAll(original);
					Collections.sort(matched, comparator);
					
					results.count = matched.size();
					results.values = matched;
					
					return results;
				}
			};

		}

		return filter;
	}

	/**
	 * Does not notify the adapter; the caller must notify it or run the filter to refresh the
	 * view.
	 */
	public void setList(List<CardHistory> histories) {
		
		this.original = histories;
		this.filtered = new ArrayList<CardHistory>(histories);
	}
	
	private static class CardHistoryViewHolder {
		
		public TextView txtDate;
		public TextView txtTime;
		public TextView txtAmount;
	}
	
	/**
	 * Orders newest transaction first. When either date is missing, it falls back to cashId in
	 * descending order, so a larger cashId comes first.
	 */
	private static class CardHistoryComparator implements Comparator<CardHistory> {

		@Override
		public int compare(CardHistory lhs, CardHistory rhs) {
			
			LocalDateTime rDate = rhs.getTransactionDate();
			LocalDateTime lDate = lhs.getTransactionDate();
			
			if (rDate != null && lDate != null) {
				
				return rDate.compareTo(lDate);
			} else {
				
				return rhs.getCashId().compareTo(lhs.getCashId());
			}
		}
	}
}
