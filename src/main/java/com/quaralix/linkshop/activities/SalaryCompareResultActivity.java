/*
 * Sends a salary-comparison query built from the intent extras, then shows five salary levels and
 * draws a chart of them. onCreate copies the extras into params and calls request, which turns
 * each entry into a query parameter and runs the call through ThreadAid with this activity as
 * listener. The reply comes back in onPostExecute, which fills data and then runs setViewContent
 * on the UI thread. There setViewContent chooses a row of axis labels from y_txts and builds the
 * chart bitmap. data and my_salary are the state shared between the reply and the drawing.
 */
package com.quaralix.linkshop.activities;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaralix.linkshop.R;
import com.quaralix.linkshop.activities.common.BaseActivity;
import com.quaralix.linkshop.activities.common.ThreadAid;
import com.quaralix.linkshop.activities.common.ThreadListener;
import com.quaralix.linkshop.biz.UserDO;
import com.quaralix.linkshop.common.UserDOHolder;
import com.quaralix.linkshop.config.Config;
import com.quaralix.linkshop.remote.RemoteManager;
import com.quaralix.linkshop.remote.Request;
import com.quaralix.linkshop.remote.Response;
import com.quaralix.linkshop.util.BitmapUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工资对比result页面
 *
 */
public class SalaryCompareResultActivity extends BaseActivity implements ThreadListener {
	/**
	 * Each label shows the entry of data with the same position, from l1 = data[0] to l5 =
	 * data[4].
	 */
	private TextView l1, l2, l3, l4,l5;
	private FrameLayout largeFramelayout;//进度条
	private ImageView table;
	
	/**
	 * Filled once in onCreate from the extras and the user's account, then sent as the request
	 * parameters.
	 */
	private HashMap<String, Object> params = new HashMap<String, Object>();
	/**
	 * Index 0 is the lowest, 2 the middle and 4 the highest value from the reply; 1 and 3 are
	 * derived midpoints. All stay 0 if the reply lacks any of the three fields.
	 */
	private int[] data = new int[5];
	/**
	 * Each row holds five descending axis labels, and the rows grow by their top value.
	 * setViewContent takes the first row whose top exceeds data[4]: a highest of 120000 picks row
	 * 0 (135000), and 200000 picks row 1 (225000). A highest of 4500000 or more matches no row, so
	 * no chart is set.
	 */
	private String[][] y_txts = new String[][]{
			{"135000","105000","75000","45000","15000"},
			{"225000","175000","125000","75000","25000"},
			{"315000","245000","175000","105000","35000"},
			{"450000","350000","250000","150000","50000"},
			{"900000","700000","500000","300000","100000"},
			{"2250000","1750000","1250000","750000","250000"},
			{"3600000","2800000","2000000","1200000","400000"},
			{"4500000","3500000","2500000","1500000","500000"}
	};
	
	/**
	 * Read from the "salary" extra, with 0 if it is absent, and passed into the chart drawing.
	 */
	private int my_salary = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compare_salary_result);
		
		initView();
		UserDO userDO = UserDOHolder.getUser(this);
		Bundle bundle = getIntent().getExtras();
		// Without extras no request is sent.
		if (bundle != null) {
			my_salary = bundle.getInt("salary");
			params.put("salary", my_salary);
			params.put("yetai", bundle.getString("yetai"));
			params.put("xinzhi", bundle.getString("xinzhi"));
			params.put("duty", bundle.getString("duty"));
			params.put("city", bundle.getString("city"));
			// The account is sent only when a user is logged in.
			if (userDO != null) {
				params.put("username", userDO.getAccount());	
			}
			
			request(params);
		}
		
	}

	private void initView() {
	    l1 = (TextView) findViewById(R.id.level1);
	    l2 = (TextView) findViewById(R.id.level2);
	    l3 = (TextView) findViewById(R.id.level3);
	    l4 = (TextView) findViewById(R.id.level4);
	    l5 = (TextView) findViewById(R.id.level5);
	    
	    largeFramelayout = (FrameLayout) findViewById(R.id.large_more_process_framelayout);
	    table  = (ImageView) findViewById(R.id.table);
	}

	private void setViewContent() {
        l1.setText(data[0]+"");
        l2.setText(data[1]+"");
        l3.setText(data[2]+"");
        l4.setText(data[3]+"");
        l5.setText(data[4]+"");
        
        // Rows are scanned in order, and the break keeps the first match, which is the smallest
        // scale still above the highest value.
        for(int i=0;i<y_txts.length;i++) {
        	if(Integer.parseInt(y_txts[i][0])>data[4]) {
        		table.setImageBitmap(BitmapUtil.createTableBitmap(my_salary, data, dm.widthPixels, y_txts[i],((BitmapDrawable)getResources().getDrawable(R.drawable.table_point)).getBitmap(),((BitmapDrawable)getResources().getDrawable(R.drawable.table_tag)).getBitmap()));
        		break;
        	}
        }
	}

	/**
	 * The reply is delivered to onPostExecute, because ThreadAid is given this activity as its
	 * listener.
	 */
	private void request(HashMap<String, Object> map) {
		baiduListenerEvent();
		RemoteManager remoteManager = RemoteManager.getFullFeatureRemoteManager();
		Request request = remoteManager.createQueryRequest(Config.getConfig().getProperty("linkshop.salarycompare.url"));
		if (map != null && map.size() > 0) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				request.addParameter(entry.getKey(), entry.getValue());
			}
		}
		
		linkshopApplication.asyInvoke(new ThreadAid(this, request));
	}
	
	@Override
	public void onPostExecute(Response response) {
		if (response == null) {
			setViewGone(largeFramelayout);
		} else if(response.isSuccess()){
			try {
				JSONObject rdata = ( (JSONObject ) response.getModel()).getJSONObject("data");
				if (rdata != null && rdata.has("lowest") && rdata.has("middle") && rdata.has("highest")) {
					data[0] = rdata.getInt("lowest");
					data[2] = rdata.getInt("middle");
					data[4] = rdata.getInt("highest");
					// Each value is halved before adding, and integer division truncates each
					// half. For example, lowest 3001 and middle 5001 give 1500 + 2500 = 4000
					// rather than 4001.
					data[1] = data[0] / 2 + data[2] / 2;
					data[3] = data[2] / 2 + data[4] / 2;
				}
			} catch (JSONException e) {
				toastLong("解析错误");
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					setViewContent();
				}
			});
			
			setViewGone(largeFramelayout);	
		} else {
			setViewGone(largeFramelayout);
			final String msg = response.getMessage();
			runOnUiThread(new Runnable() {
				public void run() {
					toastLong(msg);
				}
			});
		}

	}
	
	public void handleBack(View v) {
		finish();
		// The SDK string is parsed as a number, and the slide-out animation is applied only on API
		// level 5 and up.
		if (Integer.parseInt(Build.VERSION.SDK) >= 5)
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);		
	}

}
