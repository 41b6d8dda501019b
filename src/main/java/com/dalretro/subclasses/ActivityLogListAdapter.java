/*
 * Binds a list of DateDetails records to list rows, each row showing the record's process, its
 * date and time, and its description. The list is kept in the adapter's own field and none of it
 * goes to the superclass, so getCount, getItem and getView all read that field. A null list gives
 * zero rows.
 */
package com.dalretro.subclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalretro.ui.R;

import java.util.List;

public class ActivityLogListAdapter extends ArrayAdapter<DateDetails>{
	List<DateDetails> details_list;
	Context context;

	public ActivityLogListAdapter(Context context,int textViewResourceId,List<DateDetails> details_list){
		super(context,textViewResourceId);
		this.details_list=details_list;
		this.context=context;
	}
	@Override
	public int getCount() {
		return  (details_list != null) ? details_list.size() : 0;
	}
	@Override
	public DateDetails getItem(int position) {
		return  (details_list != null) ? details_list.get(position) : null ;
	}
	@Override
	public long getItemId(int position) {
		return  position ;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// Only a fresh row is inflated. A recycled row is refilled in place, so each text view
		// below is written on every call.
		if(convertView==null){
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = mInflater.inflate(R.layout.activitylog_list_item, null);
		} 
		if(details_list != null)
		{
			((TextView)row.findViewById(R.id.procces)).setText(details_list.get(position).getProcess());
			((TextView)row.findViewById(R.id.DateandTime)).setText(details_list.get(position).getDate()+", "+details_list.get(position).getTime());
			((TextView)row.findViewById(R.id.Desc)).setText(details_list.get(position).getDesc());
		}
		return row;
	}
}
