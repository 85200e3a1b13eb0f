/*
 * Static helpers for alerts, one shared progress dialog, recursive directory searches, path
 * trimming, numeric-string checks, view teardown and folder deletion. The searches recurse with
 * File.listFiles and treat a null listing as no match. FindFolderStr and FileFolderExploer match
 * the lowercased path against a regex; the others use substring tests.
 */
package com.obdedex.iurive.sg.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.obdedex.iurive.sg.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class Utils {
	// LOG TAG
	private static final String TAG = "Utils";
	private static ProgressDialog progress;
	
	public static void ShowSimpleDialog(Context context, String mainStr){ 
		new AlertDialog.Builder(context) 
				.setIcon(R.drawable.icon).setTitle(R.string.app_name) 
				.setMessage(mainStr)
				.setNegativeButton(context.getResources().getString(R.string.OK), null).show();
	}
	
	/**
	 * This is a depth-first search. It returns the absolute path of the first file whose path
	 * contains findPath, and it finishes each subdirectory before moving to later entries. It
	 * returns null if nothing matches.
	 */
	public static String FileStringExplorer(String path, String findPath) {
		File f = new File(path); 
		File[] fs = f.listFiles(); 
	    if(fs != null) {
			for (int i=0; i<fs.length; i++){
				if (fs[i].isDirectory()){
					String s = FileStringExplorer(fs[i].getPath(), findPath);
					if(s != null) {
						return s;
					}
				}else{
					if(fs[i].getPath().indexOf(findPath) != -1) {
					    return fs[i].getAbsolutePath();
					}
				}
			}
	    }
		return null;
	}
	
	/**
	 * Returns the first directory whose lowercased path fully matches the regex findPath, checking
	 * each directory before its children. Files are ignored.
	 */
	public static String FindFolderStr(String path, String findPath) {
		   String s = null;
			File f = new File(path); 
			File[] fs = f.listFiles(); 
		    if(fs != null) {
				for (int i=0; i<fs.length; i++){
					Log.d("Utils", "file path 02 : " + fs[i].getPath());
					if (fs[i].isDirectory()){
						if(fs[i].getPath().toLowerCase(Locale.US).matches(findPath)){
							s = fs[i].getPath();
						}else{
							s = FindFolderStr(fs[i].getPath(), findPath);
						}
						if(s != null) {
							return s;
						}
					}
				}
		    }else{
		    	Log.d("Utils", "fs is null");
		    }
			return s;
	}
	
	public static ArrayList<String> FileFolderExploer(String path, String findPath) {
		ArrayList<String> fileFolder=new ArrayList<String>();
		File f = new File(path); 
		File[] fs = f.listFiles(); 
	    if(fs != null) {
			for (int i=0; i<fs.length; i++){
				Log.d("Utils", "file path 02 : " + fs[i].getPath());
				if (fs[i].isDirectory()){
					if(fs[i].getPath().toLowerCase(Locale.US).matches(findPath)){
						fileFolder.add(fs[i].getPath());
					}else{
						// FindFolderStr returns null when this subtree has no match, so the list
						// can hold null entries.
						String tmpPath =FindFolderStr(fs[i].getPath(), findPath);
						fileFolder.add(tmpPath);
					}
				}
			}
	    }else{
	    	Log.d("Utils", "fs is null");
	    	fileFolder = null;
	    }
		return fileFolder;
	}
	
	/**
	 * The loop returns after the first directory entry, matched or not. Plain files are skipped.
	 * For example, with children [a.txt, x/, y/], only x and its subtree are checked.
	 */
	public static boolean isExistInPath(String path, String findPath){
		boolean isExist = false;
		File f = new File(path); 
		File[] fs = f.listFiles(); 
	    if(fs != null) {
	    	for (int i=0; i<fs.length; i++){
				if (fs[i].isDirectory()){
					if(fs[i].getPath().indexOf(findPath) != -1){
						isExist = true;
					}else{
						isExist = isExistInPath(fs[i].getPath(), findPath);
					}
					return isExist;
				}
			}
	    }
		return isExist;
	}
	
	/**
	 * Collects at most one match per subdirectory, plus every direct file whose path contains
	 * findPath. Returns null if path cannot be listed.
	 */
	public static ArrayList<String> FileExploerer(String path, String findPath) {
		ArrayList<String> pathArray = new ArrayList<String>();
		File f = new File(path); 
		File[] fs = f.listFiles(); 
		if(fs == null) {
			pathArray = null;
		} else {
			for (int i=0; i<fs.length; i++){
				if (fs[i].isDirectory()){
					String tmpPath = FileStringExplorer(fs[i].getPath(), findPath);
					if(tmpPath != null) {
						Log.d("Utils", "value 2_1 : "+fs[i].getPath());
						pathArray.add(tmpPath);
					}
				}else{  
					if(fs[i].getPath().indexOf(findPath) != -1) {
						Log.d("Utils", "value 2_2 : "+fs[i].getPath());
						pathArray.add(fs[i].getAbsolutePath());
					}
				}
			}
		}
		return pathArray;
	}
	
	/**
	 * ExceptPath is used as a regex by split. For example, a/X/b/X/c with X splits into [a/, /b/,
	 * /c], and the recursion on a/ returns a/. Input made only of X gives an empty split and
	 * therefore null.
	 */
	public static String getExceptSecondStringPath(String path, String ExceptPath) {
		String tmpPath = path;
		Log.d("Utils", "path : "+path + " / ExceptPath : "+ExceptPath);
		if(path == null) {
			tmpPath = null;
		} else {
			int index = path.indexOf(ExceptPath);
			Log.d("Utils", "index : "+index);
			if(index != -1) {
				String[] splitPath = path.split(ExceptPath);
				if((splitPath != null) && ( splitPath.length >0)) {
					Log.d("Utils", "splitPath length : "+splitPath.length);
					if(splitPath.length > 1) {
						path = getExceptSecondStringPath(splitPath[0], ExceptPath);
						tmpPath = path;
					} else {
						Log.d("Utils", "splitPath[0] : "+splitPath[0]);
						path = splitPath[0];
						tmpPath = splitPath[0];
					}
				} else {
					tmpPath = null;
				}
			}
		}
		
		return tmpPath;
	}
	
	
	/**
	 * A null argument makes Float.parseFloat throw NullPointerException, which this catch does not
	 * handle.
	 */
	public static boolean isParseFloat(String str){
		boolean convert = false;
		try {
			Float.parseFloat(str);
			convert = true;
		} catch (NumberFormatException e) {}
		return convert;
	}
	
	public static boolean isParseInteger(String str){
		boolean convert = false;
		try {
			Integer.parseInt(str);
			convert = true;
		} catch (NumberFormatException e) {}
		return convert;
	}
	
	/**
	 * @param Str
	 * @return Only Digit Strings.
	 */
	public static String getDigit(String Str){
		// Character.isDigit also accepts non-ASCII digits. Null input gives an empty string.
		String dStr = "";
		
		if(Str != null) {
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<Str.length();i++){
				
				if(Character.isDigit(Str.charAt(i))){
					sb.append(Str.charAt(i));
				}
			}
			return sb.toString();
		}
		return dStr;
	}
	
	/**
	 * Children are visited before removeAllViews so that the whole tree is reached. AdapterView is
	 * skipped because its removeAllViews throws UnsupportedOperationException.
	 */
	public static void recursiveRecycle(View root) {
		if(root == null) return;
		
		if(root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			int count = group.getChildCount();
			
			for(int i=0;i<count;i++) {
				recursiveRecycle(group.getChildAt(i));
			}
			
			if(!(root instanceof AdapterView)) {
				try {
					group.removeAllViews();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
	}
	
	/**
	 * Any dialog left in the shared field is dismissed first. Because the dialog is not
	 * cancelable, it closes only through the optional OK button or DismissCurrentProgressDialog.
	 */
	public static void ShowSimpleProgressDialog(Context context, String mainStr, boolean isBtn) {
		
		if(progress != null) {
			if(progress.isShowing()) {
				progress.dismiss();
			}
			progress = null;
		}
		
		progress = new ProgressDialog(context);
		progress.setIcon(R.drawable.icon); progress.setTitle(R.string.app_name);
		progress.setMessage(mainStr);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);
		if(isBtn) {
			progress.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.OK), 
					new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
		}
		
		progress.show();
	}
	
	public static void DismissCurrentProgressDialog() {
		if(progress != null) {
			if(progress.isShowing()) {
				// The field is cleared only while the dialog is showing. A dialog already closed
				// by its OK button stays referenced until the next dialog replaces it.
				progress.dismiss();
				progress = null;
			} 
		}
	}
	
	/**
	 * Deletes files and subfolders before the folder itself. The results of the delete calls are
	 * ignored, so true only means the folder existed.
	 */
	public static boolean deleteFolder(Context context, File targetFolder) {
	    if(!targetFolder.exists()) 
	    	return false;
		File[] childs = targetFolder.listFiles(); 
	    if(childs != null && childs.length > 0) { 
	    	for(int i = 0; i < childs.length; i++) { 
	    		if(childs[i].isFile()) { 
	    			childs[i].delete(); 
	    		} else { 
	    			deleteFolder(context, childs[i]); 
	    		} // end of if
	    	} // end of for
	    } // end of if
	    targetFolder.delete(); 
		return true;
	}
}
