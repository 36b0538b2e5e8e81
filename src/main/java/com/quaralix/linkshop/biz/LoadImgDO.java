/*
 * Request record for LinkshopApplication.addLoadImage, and every field must be set before it is
 * passed. The worker thread reads fileName and picUrl, and the posted task reads handler,
 * imageView and maxWidth.
 */
package com.quaralix.linkshop.biz;

import android.os.Handler;
import android.widget.ImageView;

/**
 * A picture to load in the background: picUrl is downloaded to fileName, scaled to at most
 * maxWidth and set on imageView through handler.
 */
public class LoadImgDO {

	private ImageView imageView;
	private String fileName;
	private String picUrl;
	private Handler handler;
	/**
	 * Zero if never set, which makes every non-empty picture count as wider and go through
	 * scaling.
	 */
	private int maxWidth;

	public LoadImgDO() {

	}

	public ImageView getImageView() {
		return imageView;
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}
}
