/*
 * Bundles the five values one HTML-with-pictures load needs: the application, the HTML text, the
 * target TextView, a fallback Drawable and a Handler. They travel together as a single object.
 * Nothing is checked or copied: each setter stores its argument, and the getter returns that same
 * reference. Every field starts as null, so a caller must fill in all of them before handing the
 * bundle on.
 */
package com.quaralix.linkshop.biz;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.TextView;

import com.quaralix.linkshop.androidext.LinkshopApplication;

/**
 * What AsLoadTextView needs to show an HTML text with its pictures in a TextView.
 */
public class TextviewLoadHtml {

	private LinkshopApplication linkshopApplication;
	private String content;
	private TextView tv;
	private Drawable defaultImage;
	private Handler handle;

	public LinkshopApplication getLinkshopApplication() {
		return linkshopApplication;
	}

	public void setLinkshopApplication(LinkshopApplication linkshopApplication) {
		this.linkshopApplication = linkshopApplication;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public TextView getTv() {
		return tv;
	}

	public void setTv(TextView tv) {
		this.tv = tv;
	}

	public Drawable getDefaultImage() {
		return defaultImage;
	}

	public void setDefaultImage(Drawable defaultImage) {
		this.defaultImage = defaultImage;
	}

	public Handler getHandle() {
		return handle;
	}

	public void setHandle(Handler handle) {
		this.handle = handle;
	}

}
