/*
 * Shows one row per HistoryDetails entry, giving the fix date, the message sent to the developer,
 * its post time and the record time. Rows are reused through a ViewHolder kept in each row's tag.
 * The child views are therefore looked up once per inflated row, not on every bind.
 */
package com.dalretro.subclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalretro.ui.R;

import java.util.List;

public class BugHistoryListAdapter extends ArrayAdapter<HistoryDetails>{
	Context context;
	List<HistoryDetails> history;
	public BugHistoryListAdapter(Context context, int textViewResourceId, List<HistoryDetails> history){
		super(context, textViewResourceId);
		this.context=context;
		this.history=history;
	}
	@Override
	public int getCount() {
		return  (history != null) ? history.size() : 0;
	}
	@Override
	public HistoryDetails getItem(int position) {
		return  (history != null) ? history.get(position) : null ;
	}
	@Override
	public long getItemId(int position) {
		return  position ;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder vh;
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating against the parent without attaching it keeps the layout parameters the
			// parent gives its children. The cast below requires the layout's root to be a
			// RelativeLayout.
			View view = mInflater.inflate(R.layout.bug_history_list_item,
					parent, false);
			vh = ViewHolder.create((RelativeLayout) view);
			view.setTag(vh);
		} else {
			// A recycled row was inflated by this method, so it carries a ViewHolder in its tag.
			vh = (ViewHolder) convertView.getTag();
		}
		HistoryDetails history_item=history.get(position);
		vh.fixDate.setText(history_item.getFix_date());
		vh.message.setText("You sent a message to the developer: "+history_item.getMessage());
		vh.message_time.setText(history_item.getPost_time());
		vh.notified_date.setText(history_item.getRecord_time());
		// The holder's root is the same view that was inflated or passed in, so returning it hands
		// back the recycled row itself.
		return vh.rootView;
	}
	private static class ViewHolder {
		public final RelativeLayout rootView;
		public final TextView message_time;
		public final TextView notified_date;
		public final TextView fixDate;
		public final TextView message;


		private ViewHolder(RelativeLayout rootView, TextView message_time,TextView notified_date,TextView fixDate,TextView message) {
			this.rootView = rootView;
			this.message_time = message_time;
			this.notified_date = notified_date;
			this.fixDate=fixDate;
			this.message=message;
		}

		/**
		 * Looks up the four text views once, and the holder keeps them for every later bind of the
		 * same row.
		 */
		public static ViewHolder create(RelativeLayout rootView) {

			TextView message=(TextView)rootView.findViewById(R.id.message_mail);
			TextView message_time = (TextView) rootView.findViewById(R.id.message_time);
			TextView notified_date = (TextView) rootView.findViewById(R.id.notified_date);
			TextView fixDate = (TextView) rootView.findViewById(R.id.fixed_time);
			return new ViewHolder(rootView, message_time,notified_date,fixDate,message);
		}
	}
}
