/*
 * Keeps a history of search strings in one private app file as a single text, with each entry
 * followed by a fixed separator. saveContent reads the whole file, appends the new entry and
 * rewrites the file. deleteContent rewrites it without the matching entries. getContent splits the
 * text and returns the entries newest first, and clear deletes the file. Every write replaces the
 * file's full contents, so each write reads the old text first.
 */
package com.quaralix.linkshop.common;

import android.content.Context;
import android.util.Log;

import com.quaralix.linkshop.util.IoUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchStringCache {
	/**
	 * Written after every entry; an entry that itself contains this text is read back as several
	 * entries.
	 */
	private static final String ATTRIBUTE_SPLIT = "&&&&&&&&&";//文件中存储的分割标志
	
	public static void saveContent(Context context,String content){
		InputStream reader = null;
		OutputStream writer = null;
	
		if(content != null){
			try {
				// The old text must be read in full before openFileOutput, because MODE_PRIVATE
				// replaces an existing file as soon as it is opened for writing.
				reader = context.openFileInput("search_str_file");
				StringWriter swReader = new StringWriter();
				IoUtil.ioAndClose(new InputStreamReader(reader), swReader);
				writer = context.openFileOutput("search_str_file",
						Context.MODE_PRIVATE);
				IoUtil.ioAndClose(
						new StringReader(swReader.toString()+content+ATTRIBUTE_SPLIT),
						new OutputStreamWriter(writer));
	
			} catch (FileNotFoundException e) {
				Log.e("SearchStringCache", "file not found error", e);
				// 文件不存在时先创建空文件再重新保存
				try {
				 // Opening for output creates an empty file; the recursive call then finds that
				 // file and appends the entry, so the first save takes two passes.
				 writer = context.openFileOutput("search_str_file",
						Context.MODE_PRIVATE);
				 writer.close();
				 saveContent(context, content);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} catch (IOException e) {
				Log.e("SearchStringCache", "io error", e);
			}
		}
	}
	public static void clear(Context context){
		context.deleteFile("search_str_file");
	}
	public static List<String> getContent(Context context){
		List<String> sList=new ArrayList<String>();
		InputStream reader = null;
		
		try {
			reader = context.openFileInput("search_str_file");
			StringWriter swReader = new StringWriter();
			IoUtil.ioAndClose(new InputStreamReader(reader), swReader);
			
			// Walks the split parts from last to first so the most recent entry comes first; split
			// drops the empty part after the final separator, e.g. "a&&&&&&&&&b&&&&&&&&&" gives
			// [a, b] and the list [b, a].
			for(int i=swReader.toString().split(ATTRIBUTE_SPLIT).length-1;i >=0;i--){
				String temp=swReader.toString().split(ATTRIBUTE_SPLIT)[i];
				sList.add(temp);
				System.out.println(swReader.toString().split(ATTRIBUTE_SPLIT)[i]);
			}
			return sList;
		} catch (FileNotFoundException e) {
			Log.e("SearchStringCache", "file not found error", e);
			
		} catch (IOException e) {
			Log.e("SearchStringCache", "io error", e);
		}
		
		
		// Reached only when reading fails, so callers get null rather than an empty list when no
		// file exists yet.
		return null;
	}
	
	public static void deleteContent(Context context,String content){
		InputStream reader = null;
		OutputStream writer = null;
	
		if(content != null){
			try {
				reader = context.openFileInput("search_str_file");
				StringWriter swReader = new StringWriter();
				IoUtil.ioAndClose(new InputStreamReader(reader), swReader);
				writer = context.openFileOutput("search_str_file",
						Context.MODE_PRIVATE);
				// Removes every whole entry equal to content together with its separator; an entry
				// that only ends with content stays. A missing file is only logged.
				IoUtil.ioAndClose(
						new StringReader(swReader.toString().replaceAll("(?<=^|" + Pattern.quote(ATTRIBUTE_SPLIT) + ")"
								+ Pattern.quote(content + ATTRIBUTE_SPLIT), "")),
						new OutputStreamWriter(writer));
	
			} catch (FileNotFoundException e) {
				Log.e("SearchStringCache", "file not found error", e);
				
			} catch (IOException e) {
				Log.e("SearchStringCache", "io error", e);
			}
		}
	}
}
