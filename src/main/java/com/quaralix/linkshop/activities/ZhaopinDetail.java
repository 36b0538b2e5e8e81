/*
 * Shows the details of one job in three switchable panels and fills them from a remote query.
 * onCreate binds the views and wires the RadioGroup. If the launching intent has extras, it reads
 * "jid" and sends a request through linkshopApplication.asyInvoke, with this activity as the
 * ThreadListener. onPostExecute parses the reply into a JobDO, keeps it in jobDO and fills the
 * text views on the UI thread. largeFramelayout is hidden on every path through onPostExecute.
 * searchOther later reads the stored jobDO to open JobsListActivity for the same company.
 */
package com.quaralix.linkshop.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.JobDO;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.TextUtil;

import org.json.JSONObject;

public class ZhaopinDetail extends BaseActivity implements ThreadListener{

	/**
	 * Filled only in onPostExecute; address shows the same company_dizhi value as company_dizhi.
	 */
	private TextView job_name,job_date,job_city,job_salary,job_year,job_renshu,
					 job_xingzhi,job_xueli,job_jieshao,
					 company_name,company_xinzhi,company_hangye,company_dizhi,com_jieshao,
		             lianxiren,website,phone,email,address,postno,job_detail_title;
	private RadioGroup mainMenu;
	private FrameLayout largeFramelayout;
	private JobDO jobDO;
	private LinearLayout bottom_layout;
	/**
	 * currentView holds the panel now shown, so a tab change can hide it before showing the new
	 * one; initView starts it at zhiwei_layout.
	 */
	private View zhiwei_layout,company_layout,lianxi_layout,currentView;
	private int job_id;
	private ScrollView scroll_view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhaopin_job_detail);
		initView();
		addListener();
		initData();
		setViewContent();
		Bundle bundle=getIntent().getExtras();
		// Without extras no request is sent and the text views keep whatever the layout gives
		// them.
		if(bundle!=null){
			// A missing "jid" falls back to 0, and 0 is still sent as the id.
			job_id=bundle.getInt("jid", 0);
			request();
		}
		
	}
	private void initView(){
		job_name=(TextView)findViewById(R.id.job_name);
		job_date=(TextView)findViewById(R.id.job_date);
		job_city=(TextView)findViewById(R.id.job_city);
		job_salary=(TextView)findViewById(R.id.job_salary);
		job_year=(TextView)findViewById(R.id.job_year);
		job_renshu=(TextView)findViewById(R.id.job_renshu);
		job_xingzhi=(TextView)findViewById(R.id.job_xingzhi);
		job_xueli=(TextView)findViewById(R.id.job_xueli);
		job_jieshao=(TextView)findViewById(R.id.job_jieshao);
		company_name=(TextView)findViewById(R.id.company_name);
		company_xinzhi=(TextView)findViewById(R.id.company_xinzhi);
		company_hangye=(TextView)findViewById(R.id.company_hangye);
		company_dizhi=(TextView)findViewById(R.id.company_dizhi);
		com_jieshao=(TextView)findViewById(R.id.com_jieshao);
		lianxiren=(TextView)findViewById(R.id.lianxiren);
		website=(TextView)findViewById(R.id.website);
		phone=(TextView)findViewById(R.id.phone);
		email=(TextView)findViewById(R.id.email);
		address=(TextView)findViewById(R.id.address);
		postno=(TextView)findViewById(R.id.postno);
		job_detail_title=(TextView)findViewById(R.id.job_detail_title);
		mainMenu=(RadioGroup)findViewById(R.id.selecter);
		largeFramelayout=(FrameLayout)this.findViewById(R.id.large_more_process_framelayout);
		bottom_layout=(LinearLayout)this.findViewById(R.id.bottom_layout);
		zhiwei_layout=findViewById(R.id.zhiwei_layout);
		company_layout=findViewById(R.id.company_layout);
		lianxi_layout=findViewById(R.id.lianxi_layout);
		currentView=zhiwei_layout;
		job_detail_title.setText(getResources().getString(R.string.zhiwei_detail));
		scroll_view=(ScrollView)findViewById(R.id.scroll_view);
		// Build.VERSION.SDK is a string, so it is parsed before the comparison; setOverScrollMode
		// exists only from Gingerbread on.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.GINGERBREAD){
		   scroll_view.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
		}
	}
	private void setViewContent(){
	}
	private void initData(){
		
	}
	public void searchOther(View v){
		// Nothing happens until a JobDO has been stored, or when its comid equals the empty
		// string.
		if(jobDO!=null&&!"".equals(jobDO.getComid())){
			Intent intent=new Intent(this,JobsListActivity.class);
			intent.putExtra("comid", jobDO.getComid());
			intent.putExtra("comname", jobDO.getComname());
			startActivity(intent);
		}
	}
	public void handleBack(View v){
		this.finish();
		// The slide-right transition needs overridePendingTransition, which exists only from
		// Eclair on.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}
	private void addListener(){
		 mainMenu.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			 @Override
			 public void onCheckedChanged(RadioGroup radiogroup, int checkId) {
				 // Each case hides the current panel, shows the chosen one and sets the title;
				 // bottom_layout stays visible for the job and company panels and is hidden for
				 // the contact panel.
				 switch (checkId) {
				 case R.id.job_js:// 职位介绍
					 setViewGone(currentView);
					 setViewVisible(zhiwei_layout);
					 currentView=zhiwei_layout;
					 job_detail_title.setText(getResources().getString(R.string.zhiwei_detail));
					 setViewVisible(bottom_layout);
					 break;
				 case R.id.company_js:// 公司介绍
					 setViewGone(currentView);
					 setViewVisible(company_layout);
					 currentView=company_layout;
					 job_detail_title.setText(getResources().getString(R.string.gongsi_detail));
					 setViewVisible(bottom_layout);
					 break;
				 case R.id.relationship:// 联系方式
					 setViewGone(currentView);
					 setViewVisible(lianxi_layout);
					 currentView=lianxi_layout;
					 job_detail_title.setText(getResources().getString(R.string.lianxi_detail));
					 setViewGone(bottom_layout);
					 break;
				}
				 // Runs on every checked change, including ids that match no case, so each switch
				 // starts at the top.
				 scroll_view.smoothScrollTo(0, 0);
			 }
		 });

	}
	private void request(){
		baiduListenerEvent();
		RemoteManager remoteManager=RemoteManager.getFullFeatureRemoteManager();
		// The endpoint comes from the Config property "linkshop.jobdetail.url", and job_id is sent
		// as the "id" parameter.
		Request request=remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.jobdetail.url"));
		request.addParameter("id", job_id);
		// ThreadAid is given this activity as listener, so the result returns through
		// onPostExecute.
		linkshopApplication.asyInvoke(new ThreadAid(this,request));
	}
	@Override
	public void onPostExecute(Response response) {
		// A null response only hides the loading frame, with no message to the user.
		if(response==null){
			this.setViewGone(largeFramelayout);
		}else{
			if(response.isSuccess()){
				// The model is cast to JSONObject; a null result from JSONHelper leads to the
				// parse-error toast below.
				final JobDO currentJobDO=JSONHelper.json2JobDetail((JSONObject)response.getModel());
				if(currentJobDO!=null){
					jobDO=currentJobDO;
					// runOnUiThread makes these setText calls run on the UI thread, whatever
					// thread calls onPostExecute.
					runOnUiThread(new Runnable() {
						public void run() {
							job_name.setText(jobDO.getJname());
							job_date.setText(jobDO.getTjsj());
							job_city.setText(jobDO.getWorkcity());
							job_salary.setText(jobDO.getSalary());
							job_year.setText(jobDO.getYear());
							job_renshu.setText(jobDO.getRenshu());
							job_xingzhi.setText(jobDO.getXingzhi());
							job_xueli.setText(jobDO.getXueli());
							// The description goes through TextUtil.rn2br and is then rendered as
							// HTML, so its tags become styled text.
							job_jieshao.setText(Html.fromHtml(TextUtil.rn2br(jobDO.getJob_jieshao())));
							company_name.setText(jobDO.getComname());
							company_xinzhi.setText(jobDO.getCompany_xinzhi());
							company_hangye.setText(jobDO.getCompany_hangye());
							company_dizhi.setText(jobDO.getCompany_dizhi());
							com_jieshao.setText(Html.fromHtml(TextUtil.rn2br(jobDO.getCom_jieshao())));
							lianxiren.setText(jobDO.getLianxiren());
							website.setText(jobDO.getWebsite());
							phone.setText(jobDO.getPhone());
							email.setText(jobDO.getEmail());
							address.setText(jobDO.getCompany_dizhi());
							postno.setText(jobDO.getPostno());
						}
					});
					this.setViewGone(largeFramelayout);
				}else{
					this.setViewGone(largeFramelayout);
					toastLong("解析错误");
				}
			}else{
				this.setViewGone(largeFramelayout);
				// The message is copied into a final local so the Runnable can use it.
				final String msg=response.getMessage();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toastLong(msg);
					}
				});
			}
		}
	}
}
