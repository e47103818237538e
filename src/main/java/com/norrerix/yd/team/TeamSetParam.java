/*
 * Lets the user set one device parameter on the car selected in glob.carId: a name typed or picked
 * from the dropdown, and a value. The query button checks that the car is online and that the
 * input is valid. It then starts SetParamThread, which calls teamCarSetParam off the UI thread and
 * sends the boolean result to the handler for a success or failure toast. The activity finishes
 * right after starting the thread, and an offline car also finishes it.
 */
package com.norrerix.yd.team;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norrerix.yd.Help;
import com.norrerix.yd.R;
import com.norrerix.yd.TbitApplication;

@SuppressLint("HandlerLeak")
public class TeamSetParam extends Activity {
	private TbitApplication glob;
	private AutoCompleteTextView teamSetParams;
	/**
	 * Only dropdown suggestions: any typed name is sent, except DOMAIN and TID in any case.
	 */
	private String[] params = {"PSW","PHONE","USER","SPEED","FREQ","TRACE","RADIUS","VIB","VIBL","VIBCALL","VIBGPS","SLEEP","POF"};
	private EditText teamSetParam;
	private String orderName;
	private String orderValue;
	private Button teamSetParamQuery;
	private Button helpButton;
	private Button teamSetParamCancel;
	private Handler handler;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teamsetparam);
		glob = (TbitApplication)getApplicationContext();
		ArrayAdapter<String> adapterT = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, params);
		teamSetParams = (AutoCompleteTextView) findViewById(R.id.teamSetParams);
		teamSetParams.setAdapter(adapterT);
		// A tap opens the whole list even before any text is typed.
		teamSetParams.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				teamSetParams.showDropDown();
			}
		});
		teamSetParams.requestFocus();
		teamSetParam = (EditText) findViewById(R.id.teamSetParam);
		teamSetParamQuery = (Button) findViewById(R.id.teamSetParamQuery);
		teamSetParamQuery.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order: online, then name empty, then name forbidden, then
				// value empty. For example, name "vib" with an empty value gives the value toast,
				// while "tid" gives notAllow whatever the value is.
				if(glob.carMap.get(glob.carId).isOnline()){
					orderName = teamSetParams.getText().toString();
					orderValue = teamSetParam.getText().toString();
					if(orderName == null || "".equals(orderName)){
						Toast.makeText(TeamSetParam.this, R.string.teamSetParam_paramNameNotNull, Toast.LENGTH_SHORT).show();
					}else if(orderName.equalsIgnoreCase("DOMAIN") || orderName.equalsIgnoreCase("TID")){
						Toast.makeText(TeamSetParam.this, R.string.teamSetParam_notAllow, Toast.LENGTH_SHORT).show();
					}else if(orderValue == null || "".equals(orderValue)){
						Toast.makeText(TeamSetParam.this, R.string.teamSetParam_paramNotNull, Toast.LENGTH_SHORT).show();
					}else{
						// orderName and orderValue are set before the thread starts because the
						// thread reads them from these fields.
						new SetParamThread().start();
						finish();
					}
				}else{
					Toast.makeText(TeamSetParam.this, R.string.teamSetParam_SZCSFailOffLine, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
		helpButton = (Button) findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				// The code extra 2 tells Help which content to show.
				intent.putExtra("code",2);
				intent.setClass(TeamSetParam.this, Help.class);
				startActivity(intent);
			}
		});
		teamSetParamCancel = (Button) findViewById(R.id.teamSetParamCancel);
		teamSetParamCancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Bound to the UI thread's looper, so the toasts run there; a missing "result" key reads
		// as false.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				boolean result = msg.getData().getBoolean("result");
				if(result){
					Toast.makeText(TeamSetParam.this, R.string.teamSetParam_SZCSSucc, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(TeamSetParam.this, R.string.teamSetParam_SZCSFail, Toast.LENGTH_SHORT).show();
				}
			}		
		};
	}
	class SetParamThread extends Thread{
		public void run(){
			boolean result = glob.tbitPt.teamCarSetParam(orderName,orderValue, glob.carId);
			Message msg = new Message();
			Bundle b = new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
}
