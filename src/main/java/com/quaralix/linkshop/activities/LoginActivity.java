/*
 * Takes an account and password, posts them to the login URL in the background while a progress
 * dialog is shown, and finishes with RESULT_OK once the reply is parsed into a user and saved. The
 * Future from asyInvoke is kept in responseFuture and read in onDismiss, so the result is handled
 * when the dialog is dismissed. Registration is started for result, and a successful registration
 * also ends this screen with RESULT_OK, while back ends it with RESULT_CANCELED.
 */
package com.quaralix.linkshop.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.ActivityRequestCodes;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadHelper;
import com.quaralix.linkshop.biz.JSONHelper;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.StringUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements DialogInterface.OnDismissListener {
	private EditText accountEdit;
	private EditText pswEdit;
	
	/**
	 * Set by handleLogin and read in onDismiss; null until the first login attempt.
	 */
	private Future<Response> responseFuture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		initView();
	}
	
	private void initView()
	{
		accountEdit=(EditText)findViewById(R.id.account_edit);
		pswEdit=(EditText)findViewById(R.id.psw_edit);
	}
	 @Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only the reply from the register screen is handled; other request codes are ignored.
			switch (requestCode) {
			case ActivityRequestCodes.LOGIN_TO_REGISTER:
			    registerResult(resultCode,data);
				break;
			default:
				break;
			}
	}
	 /**
	  * 注册返回结果
	  * @param resultCode
	  * @param data
	  */
	 private void registerResult(int resultCode,Intent data)
	 {
		 if(resultCode == RESULT_OK)
		 {
			 // A successful registration is passed to the caller as a successful login.
			 setResult(RESULT_OK);
			this.finish();
		 }
	 }
	
	public void handleRegister(View v)
	{
		Intent intent= new Intent(this,RegisterActivity.class);
		startActivityForResult(intent, ActivityRequestCodes.LOGIN_TO_REGISTER);
		 if(Integer.parseInt(Build.VERSION.SDK) >=5)
        	 overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	
	public void handleBack(View v)
	{
		this.setResult(RESULT_CANCELED);
		this.finish();
		if(Integer.parseInt(Build.VERSION.SDK) >=5)
			this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	public void handleLogin(View v)
	{
		String account=accountEdit.getText().toString();
		String psw=pswEdit.getText().toString();
		// Both fields must be non-empty before any network call is made.
		if(StringUtil.isEmpty(account) || StringUtil.isEmpty(psw))
		{
			alert("账号或密码不能为空");
			return ;
		}
		hiddenBoard(accountEdit);
		hiddenBoard(pswEdit);
		//进行登陆操作
		RemoteManager remoteManager=RemoteManager.getPostOnceRemoteManager();
		String url=Config.getConfig().getProperty("linkshop.login.url");
		Request request=remoteManager.createPostRequest(url);
		request.addParameter("account", account);
		request.addParameter("password",psw);
		ProgressDialog progressDialog=showProgressDialog(R.string.app_up_data);
		// When this dialog is dismissed, onDismiss collects the response from responseFuture.
		progressDialog.setOnDismissListener(this);
		responseFuture = linkshopApplication.asyInvoke(new ThreadHelper(progressDialog,request));//创建线程帮助类.以成功获取异步返回结果
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Response response = null;
		try {
			if(responseFuture == null)
				return ;
			// get() blocks until the request finishes; if it is interrupted or fails, the error is
			// logged and response stays null, so the method returns without a message.
			response=responseFuture.get();
		} catch (InterruptedException ex) {
			logError(ex.toString(),ex);
		} catch (ExecutionException ex) {
			logError(ex.toString(),ex);
		}
		if(response == null)
		{
			return ;
		}
		else
		{
			if(response.isSuccess())
			{
				JSONObject json=(JSONObject)response.getModel();
				UserDO user;
				try {
					user = JSONHelper.json2UserDO(json);
					// The saved user is given the password currently in the field, because the
					// parsed reply is not relied on to carry it.
					user.setPassword(pswEdit.getText().toString());
					UserDOHolder.saveUser(this, user);
				} catch (Exception e) {
					logError("parse nick erroe",e);
					toastLong("登录失败");
					return;
				}
				toastLong("登录成功");
				this.setResult(RESULT_OK);
			    this.finish();
			}
			else
			{
				// On a failed login the server's message is shown and the user can try again.
				this.toastLong(response.getMessage());
			}
		}
	}

	
}
