/*
 * Adapts a list of Details to rows showing an app's name, an icon loaded asynchronously and a
 * colored count badge. The adapter keeps its own list reference and overrides getCount and getItem
 * to read from it, because the base ArrayAdapter is built without items. getView inflates a row
 * once and stores its child views in a ViewHolder tag so recycled rows reuse them. It then binds
 * the text and starts the icon load through the shared ImageLoader, using the options set in the
 * constructor.
 */
package com.dalretro.subclasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalretro.ui.R;
import com.dalretro.ui.util.Details;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PlayStoreResultListAdapter extends ArrayAdapter<Details> {

	private List<Details> appsList = null;
	private Context context;
	/**
	 * Holds the holder of the row bound most recently; getView reassigns it on every call, so its
	 * value has meaning only within one call.
	 */
	private ViewHolder viewHolder;
	ImageLoader imageLoader;
	DisplayImageOptions displayOptions = null;
	private ImageLoadingListener animateFirstListener = null;

	public PlayStoreResultListAdapter(Context context, int textViewResourceId, List<Details> appsList) {
		super(context, textViewResourceId);
		this.context = context;
		this.appsList = appsList;
		imageLoader = ImageLoader.getInstance();
		// The loading drawable shows while an image loads, and no_photo replaces an empty URI or a
		// failed load. Images are cached in memory and on disk, and EXIF orientation is honored.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.loading).showImageForEmptyUri(R.drawable.no_photo).showImageOnFail(R.drawable.no_photo).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).build();
		animateFirstListener = new AnimateFirstDisplayListener();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows.
		return ((null != appsList) ? (appsList.size()) : 0);
	}

	@Override
	public Details getItem(int position) {
		return ((null != appsList) ? appsList.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position itself; nothing from Details is used.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (null == convertView) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.play_store_snippet_list_row, null);
			viewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
			viewHolder.app_bug_count = (TextView) convertView.findViewById(R.id.app_bug_count);
			viewHolder.iconview = (ImageView) convertView.findViewById(R.id.app_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Details data = appsList.get(position);
		if (null != data) {
			String text = "";
			// Bugs take precedence over features. Bugs 1 and features 5 give a red 1 Bug; bugs 0
			// and features 2 give a green 2 Badges; both zero give a white, empty badge. The last
			// branch resets a recycled row that still shows the previous row's badge.
			if (data.getBugs() > 0) {
				viewHolder.app_bug_count.setBackgroundColor(Color.parseColor("#FF0000"));
				int num = data.getBugs();
				if (num == 1)
					text = num + " Bug";
				else
					text = num + " Bugs";
				viewHolder.app_bug_count.setText(text);
			} else if(data.getFeatures() > 0) {
				viewHolder.app_bug_count.setBackgroundColor(Color.parseColor("#00FF00"));
				int num = data.getFeatures();
				if (num == 1)
					text = num + " Badge";
				else
					text = num + " Badges";
				viewHolder.app_bug_count.setText(text);
			} else {
				viewHolder.app_bug_count.setBackgroundColor(Color.parseColor("#FFFFFF"));
				viewHolder.app_bug_count.setText("");
			}
			
			viewHolder.appName.setText(data.getTitle());

			// The load runs asynchronously, and when it completes animateFirstListener decides
			// whether to fade the image in.
			imageLoader.displayImage(data.getImage_path(), viewHolder.iconview, displayOptions, animateFirstListener);
		}
		return convertView;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * The list is static, so one collection of seen URIs is shared by every adapter instance,
		 * and it is synchronized so concurrent calls are serialized.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only the first completed load of a URI fades in over 500 ms; later loads of the
				// same URI, such as when a scrolled row is rebound, appear at once. Null bitmaps
				// are neither animated nor recorded.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);

				}
			}
		}
	}

	/**
	 * Caches the three child views of a row, so rebinding a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView appName;
		public TextView app_bug_count;
		public ImageView iconview;
	}
}
