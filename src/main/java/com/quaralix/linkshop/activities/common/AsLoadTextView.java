/*
 * Renders HTML content into a TextView and loads its images on a worker thread. The constructor
 * styles the view, strips links with TextUtil.deleteAhref and renders once. That first pass lets
 * imgGetter record uncached images in imageMap and show the default drawable for them. run fetches
 * each queued URL with ImageUtil.getBitmap and re-renders after each one, so imgGetter is asked
 * again. isBack stops the loop before the next image. After each render, setSpanClickable makes
 * images clickable, and a click sends message 99 to the handler with the image's file name.
 */
package com.quaralix.linkshop.activities.common;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.biz.TextviewLoadHtml;
import com.quaralix.linkshop.common.ApplicationHelper;
import com.quaralix.linkshop.common.ImageUtil;
import com.quaralix.linkshop.common.Tuple;
import com.quaralix.linkshop.localcache.ImageCache;
import com.quaralix.linkshop.util.CollectionUtil;
import com.quaralix.linkshop.util.TextUtil;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;

/**
 *显示详细TextView信息和图片的线程类,主要用于加载文字和图片
 */
public class AsLoadTextView  implements Runnable{
	 
	/**
	 * Receives the SoftReferences made in imgGetter; cleanQueue drains it when run ends.
	 */
	private ReferenceQueue queue = new ReferenceQueue();
	/**
	 * volatile because isBack sets it from another thread while run reads it.
	 */
	private volatile boolean isContinue=true;	
	private TextviewLoadHtml textviewLoadHtml;
	/*****
	 * 加载img的方法
	 */
	Html.ImageGetter imgGetter =new Html.ImageGetter(){
		@SuppressWarnings("unchecked")
		@Override
		public Drawable getDrawable(String source) {
			Drawable d = null;
			String name=TextUtil.getFileName(source);
			String picUrl=source;
			// The cache is keyed by file name, not by full URL, so two URLs with the same file
			// name share an entry.
			Bitmap bitmap_tmp=ImageCache.getBitmapSample(name);
			if(null!=bitmap_tmp){
				SoftReference<Bitmap> softImg=new SoftReference<Bitmap>(bitmap_tmp,queue);
				d =new BitmapDrawable(softImg.get());
				int width=d.getIntrinsicWidth();
				int height=d.getIntrinsicHeight();
				Tuple.Tuple2<Integer,Integer> tuple=calcWidthHeight(width,height);
				d.setBounds(0, 0, tuple._1(), tuple._2());
				// Marks the image as shown; setSpanClickable replaces the 0 with the image's span
				// start.
				imageTag.put(name, 0);
			}else{
				// URLs are queued only when image loading is enabled or the current network is not
				// mobile; otherwise the placeholder stays.
				if(textviewLoadHtml.getLinkshopApplication().isLoadImg() || textviewLoadHtml.getLinkshopApplication().getCurrentNet()!=ConnectivityManager.TYPE_MOBILE)
			    	imageMap.put(name, picUrl);
				d=textviewLoadHtml.getDefaultImage();
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			}
			return d;
		}
	};
	private Map<String,String> imageMap = CollectionUtil.newHashMap();
	private Map<String, Integer> imageTag = CollectionUtil.newHashMap();
	
	public AsLoadTextView(TextviewLoadHtml params){
		textviewLoadHtml=params;
		textviewLoadHtml.getTv().setTextColor(textviewLoadHtml.getLinkshopApplication().getResources().getColor(R.color.gray_deep_deep));
		//点击跳转selector效果需要
		textviewLoadHtml.getTv().setMovementMethod(LinkMovementMethod.getInstance());
		//回复内容
		textviewLoadHtml.setContent(TextUtil.deleteAhref(params.getContent()));
		loadContentTv();
	}
	@Override
	public void run() {
		int i;
		for(String key:imageMap.keySet()){
			if(isContinue){
				String picUrl=imageMap.get(key);
				i = 0;
				// Up to 10 tries, with a 300 ms sleep after each failure, so a failing image costs
				// about 3 seconds before the loop moves on.
				while (i < 10) {
					try{
						ImageUtil.getBitmap(key, picUrl);
						break;
					}
					catch (Exception e){
						try {
							Thread.sleep(300);
						}catch (InterruptedException e1){
							Thread.currentThread().interrupt();
						}
					}
					i++;
				}
				//加载一次图片刷新一次UI
				SystemClock.sleep(100);
				loadContentTv();
			}else{
				// When stopped, any thread waiting on the ApplicationHelper instance is woken.
				synchronized(ApplicationHelper.getInstance()) { 
					ApplicationHelper.getInstance().notifyAll();
				} 
				break;
			}
		}
		// Reached both when the loop ends normally and after the break from isBack.
		cleanQueue(); 
	}
	
	private void loadContentTv(){
		// Html.fromHtml and imgGetter run on the calling thread; only setText and the click setup
		// are posted to the handler.
		final Spanned spanned=Html.fromHtml(textviewLoadHtml.getContent(),imgGetter, null);
		textviewLoadHtml.getHandle().post(new Runnable(){
			@Override
			public void run() {
				textviewLoadHtml.getTv().setText(TextUtil.formatImage(spanned,textviewLoadHtml.getLinkshopApplication()));
				setSpanClickable();
			}
		});
	}

	private void cleanQueue(){//回收清理引用队列中的对象，避免空引用的SoftReference越来越多
		SoftReference<Bitmap> ref = null;  
		while((ref = (SoftReference<Bitmap>) queue.poll()) != null){ 
			ref.clear();
		} 
		System.gc();
	}  
	@SuppressWarnings("unchecked") 
	private Tuple.Tuple2<Integer,Integer> calcWidthHeight(int oldWidth,int oldHeight){
			int width=textviewLoadHtml.getLinkshopApplication().getMobileUserInfo().getWidth();
			int height=textviewLoadHtml.getLinkshopApplication().getMobileUserInfo().getHeight();
			int size=Math.min(width, height)-20;
			int max=Math.max(oldWidth, oldHeight);
			if(max<size){//小图不调整
				return Tuple.tuple(oldWidth,oldHeight);
			}else{
				//按比例缩小,长边等于最大尺寸
				if(oldWidth>=oldHeight){
					return Tuple.tuple(size,(int)(Double.valueOf(oldHeight)/Double.valueOf(oldWidth)*size));
				}else{
					return Tuple.tuple((int)(Double.valueOf(oldWidth)/Double.valueOf(oldHeight)*size),size);
				}
			}
	}
	//停止后续图片加载
	public void isBack(){
		System.out.println("isBack");
		// An image download already in progress finishes first; the loop stops at the next key.
		isContinue=false;
	}
	/**
	 * 点击图片Span
	 */
	public void setSpanClickable() {
		Spanned s = (Spanned)textviewLoadHtml.getTv().getText();
		ImageSpan[] imgSpans = s.getSpans(0, s.length(), ImageSpan.class);
		for(ImageSpan span : imgSpans){ 
			final String image_src=span.getSource();
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			// Only cached images have an imageTag entry, so placeholders never get a stored
			// offset.
			if(imageTag.containsKey(TextUtil.getFileName(image_src))){
				imageTag.put(TextUtil.getFileName(image_src), start);
			}
			// onClick looks for the image whose stored span start equals the TextView's selection
			// start and sends its file name as msg.obj with what 99.
			ClickableSpan click_span = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					for(Map.Entry<String,Integer> e:imageTag.entrySet()){
						if(e.getValue()==textviewLoadHtml.getTv().getSelectionStart()){
							Message msg = Message.obtain(textviewLoadHtml.getHandle());
							msg.what = 99;
							msg.obj = e.getKey();
							msg.sendToTarget();
							break;
						}
					}
				}
			}; 
			((Spannable)s).setSpan(click_span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} 
		
	}
}
