/*
 * Static, final values: four image address strings and a nested Config class holding a
 * developer-mode switch.
 */
package com.dalretro.ui;

/**
 * Holds constant values used by the app.
 */
public final class Constants {
	
	/**
	 * The annotation silences unused-symbol warnings for this array.
	 */
	@SuppressWarnings("unused")
	public static final String[] IMAGES = {
		"http://upload.wikimedia.org/wikipedia/commons/d/d3/Nelumno_nucifera_open_flower_-_botanic_garden_adelaide2.jpg",
		"http://3.bp.blogspot.com/-gzGWCfqJr_k/T-B7L0wlwSI/AAAAAAAADkw/C7sznAKVktc/s1600/rose_flower_screensaver-234027-1240456558.jpeg",
		"http://6269-9001.zippykid.netdna-cdn.com/wp-content/uploads/2013/08/Flower-Desktop-Wallpaper.jpg",
		"http://upload.wikimedia.org/wikipedia/commons/3/39/Bachelor's_button,_Basket_flower,_Boutonniere_flower,_Cornflower_-_3.jpg"
	};
	


	/**
	* Configuration specific settings.
	*/          
	public static class Config {
		
		/**
		 * A static final boolean is a compile-time constant that callers inline, so changing it
		 * takes effect only when they are recompiled.
		 */
		public static final boolean DEVELOPER_MODE = false;
		
	}
	

	
	
}
