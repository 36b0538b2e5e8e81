/*
 * Registers a new account. handleRegister checks the field lengths, posts account, nick and
 * password, and ties a progress dialog to the background call. When that dialog is dismissed,
 * onDismiss waits on the stored future; on success it saves the user locally and finishes with
 * RESULT_OK.
 */
package com.quaralix.linkshop.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadHelper;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class RegisterActivity extends BaseActivity implements DialogInterface.OnDismissListener{
	
	private EditText accountEdit;
	private EditText nickEdit;
	private EditText pswEdit;
	
	/**
	 * Set by handleRegister; it stays null until the first valid submit, and in that case
	 * onDismiss does nothing.
	 */
	private Future<Response> responseFuture;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		accountEdit = (EditText)findViewById(R.id.register_account);
		nickEdit = (EditText)findViewById(R.id.register_nick);
		pswEdit = (EditText)findViewById(R.id.register_psw);
	}
	
	public void handleRegister(View v){
		String account = accountEdit.getText().toString();
		String nick = nickEdit.getText().toString();
		String psw = pswEdit.getText().toString();
		
		// The checks run in order and only the first failure is shown, so an account that fails
		// its 4-to-20 check is reported even if the password also fails.
		if(!lengthValidator(account, 4, 20)){
			alert("账号长度为：4 ~ 20 个字符");
		} else if(!lengthValidator(nick, 4, 20)){
			alert("昵称长度为：4 ~ 20 个字符");
		} else if(!lengthValidator(psw, 6, 20)){
			alert("密码长度为：6 ~ 20 个字符");
		} else {
			RemoteManager remoteManager = RemoteManager.getPostOnceRemoteManager();
			String url = Config.getConfig().getProperty("linkshop.register.url");
			Request request = remoteManager.createPostRequest(url);
			request.addParameter("account", account);
			request.addParameter("nick", nick);
			request.addParameter("password", psw);
			ProgressDialog progressDialog = showProgressDialog(R.string.app_up_data);
			// Dismissing this dialog is what triggers onDismiss to read the result of the call
			// started below.
			progressDialog.setOnDismissListener(this);
			responseFuture = linkshopApplication.asyInvoke(new ThreadHelper(progressDialog, request));
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Response response = null;
		try {
			if(responseFuture == null){
				return;
			}
			// get blocks until the call completes; an interruption or a failed task leaves
			// response null, so nothing further happens.
			response = responseFuture.get();
		} catch (InterruptedException ex) {
			logError(ex.toString(), ex);
		} catch (ExecutionException ex) {
			logError(ex.toString(), ex);
		} 
		if (response != null) {
			if(response.isSuccess()){
				// The saved user is rebuilt from the fields as they read now, not from the server
				// reply.
				String account = accountEdit.getText().toString();
				String nick = nickEdit.getText().toString();
				String psw = pswEdit.getText().toString();
				UserDO userDO = new UserDO();
				userDO.setAccount(account);
				userDO.setNick(nick);
				userDO.setPassword(psw);
				UserDOHolder.saveUser(this, userDO);
				toastShort("注册成功");
				// Lets a caller that used startActivityForResult know that registration succeeded.
				setResult(RESULT_OK);
				finish();
			} else {
				toastLong(response.getMessage());
			}
		}
	}
	
	public void handleBack(View v){
		finish();
		if(Integer.parseInt(Build.VERSION.SDK) >= 5){
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
}
