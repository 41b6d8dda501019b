/*
 * Shows a list of app entries with their bug counts. An entry is either an installed app or an
 * uninstalled one known only by its title and image path. Entries are Details objects held in a
 * field, not in the superclass, so getCount, getItem and getView all read that list. An installed
 * entry takes its label and icon from the package manager. An uninstalled one gets its icon
 * through the shared image loader, which fades each image in the first time its URI loads.
 */
package com.dalretro.subclasses;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ApplicationListAdapter extends ArrayAdapter<ApplicationInfo> {
	
	private List<Details> appsList = null;
    private Context context;
    private PackageManager packageManager;
    private Drawable loadingImage;
    DisplayImageOptions displayOptions = null;
	ImageLoader imageLoader;
	private ImageLoadingListener animateFirstListener = null;

    public ApplicationListAdapter(Context context, int textViewResourceId,
                    ArrayList<Details> applist_new) {
            super(context, textViewResourceId);
            this.context = context;
            this.appsList = applist_new;
            packageManager = context.getPackageManager();
            loadingImage=context.getResources().getDrawable(R.drawable.loading);
        	imageLoader = ImageLoader.getInstance();
        	// Shows a placeholder while loading and a no-photo image for an empty URI or a failed
        	// load. Images are cached in memory and on disk, and EXIF orientation is honoured. The
        	// options are built once and reused for every row.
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
           return (appsList != null) ? appsList.size() : 0;
    }

    @Override
    public ApplicationInfo getItem(int position) {
            // Returns null both when the list is null and when the entry has no ApplicationInfo,
            // which is how getView recognises an uninstalled app.
            return (appsList != null) ? appsList.get(position).getApplicationInfo() : null;
    }

    @Override
    public long getItemId(int position) {
            return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;

            if (convertView == null) {
                    LayoutInflater mInflater = (LayoutInflater) context
                                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = mInflater.inflate(R.layout.app_snippet_list_row, null);
            }
            Details app_details=appsList.get(position);
            ApplicationInfo appInfo=app_details.getApplicationInfo();
            TextView appName;
            ImageView iconview;
            TextView bugInfo;
            appName = (TextView) row.findViewById(R.id.app_name);
            iconview = (ImageView) row.findViewById(R.id.app_icon);
            bugInfo = (TextView) row.findViewById(R.id.app_bug_info);
            
            // A present ApplicationInfo means the app is installed, so the name and icon come from
            // the system. Otherwise the entry's stored title and image path are used.
            if(appInfo!=null)
            {
                	appName.setText(packageManager.getApplicationLabel(appInfo));
                	// A recycled row may still have an image load pending for its earlier entry.
                	imageLoader.cancelDisplayTask(iconview);
                	iconview.setImageDrawable(appInfo.loadIcon(packageManager));
                	int bugNumber=app_details.getBugs();
                	// The label is pluralised by hand: 1 gives "1 Bug" and 3 gives "3 Bugs". With
                	// no bugs the label is set to GONE, which also clears a recycled row that
                	// showed a count before.
                	if(bugNumber>0){
                		if(bugNumber==1)
                			bugInfo.setText(bugNumber+" Bug");
                		else
                			bugInfo.setText(bugNumber+" Bugs");
                		bugInfo.setVisibility(View.VISIBLE);
                	}
                	else{
                		bugInfo.setVisibility(View.GONE);
                	}
            }
            else
            {
            	appName.setText(app_details.getTitle());  
            	imageLoader.displayImage(app_details.getImage_path(), iconview, displayOptions,animateFirstListener);
            	 int bugNumber=app_details.getBugs();
                 if(bugNumber>0){
                 	if(bugNumber==1)
                 		bugInfo.setText(bugNumber+" Bug");
                 	else
                 		bugInfo.setText(bugNumber+" Bugs");
                 }
                 else{
                	 bugInfo.setText("Uninstalled");
                 }
                 // For an uninstalled app the label is always shown, reading "Uninstalled" when
                 // the count is zero or less. Making it visible also undoes a GONE left on a
                 // recycled row.
                 bugInfo.setVisibility(View.VISIBLE);
            }
            return row;
    }

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * The list is static, so every instance of this adapter shares one record of shown URIs
		 * for the life of the process. The synchronized wrapper guards it against concurrent
		 * calls.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// An image fades in over 500 ms only the first time its URI completes. Later loads
				// of the same URI, such as when a row scrolls back into view, appear at once.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
