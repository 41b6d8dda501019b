/*
 * Lists apps as rows showing the name, the developer, a logo and an action label, each row built
 * from a string map. The maps live in the adapter's own list, so the overrides read that list, and
 * a null list gives zero rows. A second list of package names decides whether a row reads "Update"
 * or "Install". Logos load through the shared image loader and fade in only the first time each
 * URI loads.
 */
package com.dalretro.subclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretro.ui.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class BugFixedListAdapter extends ArrayAdapter<HashMap<String,String>>{
	ArrayList<HashMap<String,String>> details_list;
	Context context;
	/**
	 * Each row's "package_name" value is checked against this list. getView calls contains on it
	 * with no null check, so it must be non-null whenever the row list is.
	 */
	ArrayList<String> packagelist;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions = null;
	private ImageLoadingListener animateFirstListener = null;

	public BugFixedListAdapter(Context context,int textViewResourceId,ArrayList<HashMap<String,String>> details_list,ArrayList<String> packagelist){
		super(context,textViewResourceId);
		this.details_list=details_list;
		this.context=context;
		this.packagelist=packagelist;
		imageLoader = ImageLoader.getInstance();
    	displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.loading)
		.showImageForEmptyUri(R.drawable.no_photo)
		.showImageOnFail(R.drawable.no_photo)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.build();
    	animateFirstListener = new AnimateFirstDisplayListener();
	}
	@Override
	public int getCount() {
		return  (details_list != null) ? details_list.size() : 0;
	}
	@Override
	public HashMap<String,String> getItem(int position) {
		return  (details_list != null) ? details_list.get(position) : null ;
	}
	@Override
	public long getItemId(int position) {
		return  position ;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if(convertView==null){
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = mInflater.inflate(R.layout.update_list_each_row, null);
		} 
		TextView status;
		
		// Each map is read by the keys "app_name", "developer_name", "package_name" and
		// "logo_url". A missing key yields null.
		if(details_list != null)
		{
			((TextView)row.findViewById(R.id.textView1)).setText(details_list.get(position).get("app_name"));
			((TextView)row.findViewById(R.id.textView2)).setText(details_list.get(position).get("developer_name"));
			status=(TextView)row.findViewById(R.id.textView3);
			// A package found in the list reads "Update" and any other reads "Install". The label
			// is set on both paths, so a recycled row never keeps its old one.
			if(packagelist.contains(details_list.get(position).get("package_name")))
			{
				status.setText("Update");
			}
			else
			{
				status.setText("Install");
			}
			imageLoader.displayImage(details_list.get(position).get("logo_url"), (ImageView)row.findViewById(R.id.imageView1), displayOptions,animateFirstListener);
		}
		return row;

	}
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * The list is static to this nested class. The record of shown URIs is therefore shared by
		 * every instance of this adapter but kept apart from the one in ApplicationListAdapter.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
