package com.dranotia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NavigationHelper {
	/**
	 * Builds an intent with the passed values and binds them to the passed in keys.
	 * 
	 * @param _values
	 * @param keys
	 * @param activity
	 * @param context
	 * 
	 * @return Intent.
	 */
	public static Intent navigateToIntent(Object[] _values, String[] keys, Class<?> activity, Context context){
		Intent myIntent = new Intent(context, activity);
		
		// Values pair with keys by index and need at least keys.length entries. Each must be a
		// Long or a String; any other type throws ClassCastException, and a null throws
		// NullPointerException.
		for(int i = 0; i < keys.length; i++){
			if(_values[i].getClass() == long.class || _values[i].getClass() == Long.class){
				myIntent.putExtra(keys[i], ((Long)_values[i]).longValue());
			}else{
				myIntent.putExtra(keys[i], (String)_values[i]);
			}
		}
		
		return myIntent;
	}
	
	/**
	 * Builds an intent using the bundle object passed in.
	 * 
	 * @param bundle
	 * @param activity
	 * @param context
	 * 
	 * @return Intent.
	 */
	public static Intent navigateToIntent(Bundle bundle, Class<?> activity, Context context){
		Intent myIntent = new Intent(context, activity);
		
		// Every extra in the bundle is copied onto the intent.
		myIntent.putExtras(bundle);
		
		return myIntent;
	}
}
