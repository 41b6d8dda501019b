/*
 * Holds one app's details: display text, two counts, a loaded flag, and three lists of nested
 * records for bugs, features and actions that callers append to. Setting the package name also
 * looks up an ApplicationInfo through Utils and caches it for getApplicationInfo. The record
 * classes are inner, not static, so each one needs an enclosing Details instance, as in
 * details.new BugRecord(...).
 */
package com.dalretro.ui.util;

import android.content.pm.ApplicationInfo;

import java.util.ArrayList;
import java.util.List;

public class Details {
    private String image_path, package_name, bug_status, app_id, title, developer_name;
    /**
     * These counts are set only by callers, and nothing here keeps them equal to the sizes of
     * bug_records or feature_records.
     */
    private int bugs, features;
    /**
     * Changes only through setLoaded; a new instance starts as not loaded.
     */
    private boolean loaded = false;
    /**
     * This stays null until setPackage_name has been called. Transient: Gson neither reads nor
     * writes it.
     */
    private transient ApplicationInfo appInfo = null;
    
    public String getBug_status() {
		return bug_status;
	}
	public void setBug_status(String bug_status) {
		this.bug_status = bug_status;
	}
	public int getBugs() {
		return bugs;
	}
	public void setBugs(int bugs) {
		this.bugs = bugs;
	}
	public void setFeatures(int features) {
		this.features = features;
	}
	public String getImage_path() {
		return image_path;
	}
	public void setImage_path(String image_path) {
		this.image_path = image_path;
	}
	public String getPackage_name() {
		return package_name;
	}
	public void setPackage_name(String package_name) {
		// The lookup runs on every call before the name is stored, so the cached info always
		// belongs to the most recent package name passed in.
		this.appInfo = Utils.getApplicationInfo(package_name);
		this.package_name = package_name;
	}
    public ApplicationInfo getApplicationInfo() {
        return this.appInfo;
    }
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	
    public class BugRecord {
    	/**
    	 * Every field is public and mutable; the constructor stores each argument exactly as
    	 * given, with no checks.
    	 */
    	public String consequence, bug_details, attack_video, bug_id, credit, days_ago, bug_status;
    	public int knocks;
    	public boolean knocked_by_user;
    	public BugRecord(String consequence, String bug_details, String attack_video
    			, String bug_id, String credit, String days_ago, String bug_status, int knocks, boolean knocked_by_user) {
    		this.consequence = consequence;
    		this.bug_details = bug_details;
    		this.attack_video = attack_video;
    		this.bug_id = bug_id;
    		this.credit = credit;
    		this.days_ago = days_ago;
    		this.bug_status = bug_status;
            this.knocks = knocks;
            this.knocked_by_user = knocked_by_user;
    	}
    }
    
    public class FeatureRecord{
    	public String feature_name, feature_desp;
    	public FeatureRecord(String feature_name, String feature_desp) {
    		this.feature_name = feature_name;
    		this.feature_desp = feature_desp;
    	}
    }
    
    public class ActionRecord {
    	public String action_name, bug_id, action_time;
    	/**
    	 * valid is stored as whatever int is passed, and no range is enforced on it or on
    	 * num_coins.
    	 */
    	public int num_coins, valid; 
    	public ActionRecord(String action_name, int num_coins, String bug_id
    			, int valid, String action_time) {
    		this.action_name = action_name;
    		this.num_coins = num_coins;
    		this.bug_id = bug_id;
    		this.valid = valid;
    		this.action_time = action_time;
    	}
    }
    
    /**
     * These lists start empty and are public, so callers may read or replace them directly; the
     * add methods append in call order and keep duplicates.
     */
    public List<BugRecord> bug_records = new ArrayList<BugRecord>();
    public List<FeatureRecord> feature_records = new ArrayList<FeatureRecord>();
    public List<ActionRecord> action_records = new ArrayList<ActionRecord>();
    
    public void addBugRecord(BugRecord br) {
    	bug_records.add(br);
    }
    
    public void addFeatureRecord(FeatureRecord fr) {
    	feature_records.add(fr);
    }
    
    public void addActionRecord(ActionRecord ar) {
    	action_records.add(ar);
    }
	public void setDeveloperName(String string) {
		developer_name = string;
	}
	public String getDeveloperName() {
		return developer_name;
	}
	public void setAppId(String app_id) {
		this.app_id = app_id;
	}
	public String getAppId() {
		return app_id;
	}
	public void setLoaded(boolean b) {
		loaded = b;
	}
	public boolean getLoaded()	{
		return loaded;
	}
	public int getFeatures() {
		return features;
	}
}
