/*
 * Runs the command screen for the one team car whose id is in glob.carId, sharing that id and
 * glob.curCar, glob.carMap and glob.tbitPt with the rest of the app through the application
 * object. Each command button first checks the car's online flag in glob.carMap, then starts a
 * worker thread that makes the matching blocking glob.tbitPt call. Each thread posts a Message
 * whose what code picks a branch in the handler built at the end of onCreate. Most branches toast
 * the Bundle's "result" boolean, and the car-info branch shows a dialog read from glob.curCar. The
 * history and parameter-setting buttons only open other screens.
 */
package com.norrerix.yd.team;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norrerix.yd.Help;
import com.norrerix.yd.R;
import com.norrerix.yd.SelectDate;
import com.norrerix.yd.TbitApplication;
import com.norrerix.yd.bean.Car;

@SuppressLint("HandlerLeak")
public class TeamCarOption extends Activity {
	private ImageButton backButton,carHistoryButton,carInfoButton,locationButton,shefangButton,chefangButton,kaiyouButton,duanyouButton,restartButton,carQueryParam,carSetParam;
	/**
	 * Receives every worker thread's result so that toasts and dialogs are made on the UI thread;
	 * it is created with the default constructor in onCreate, which runs on that thread.
	 */
	private Handler handler;
	private TbitApplication glob;
	/**
	 * Serves as both the item list of the query dialog and the lookup table of checkParamThread,
	 * so the dialog's item index always picks the same name; reordering it changes which name a
	 * tap sends.
	 */
	private String[] pars={"PSW","PHONE","USER","SPEED","FREQ","TRACE","RADIUS","VIB","VIBCALL","VIBL","VIBGPS","SLEEP","POF","SOFTVERSION","GSM","GPS","VBAT"};
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teamcaroption);
		
		glob=(TbitApplication) getApplicationContext();
		// Puts a new Car holding only the selected id into the shared glob.curCar before any
		// button can be pressed.
		Car c=new Car();
		c.setCarID(glob.carId);
		glob.curCar=c;
		
		backButton=(ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		carInfoButton=(ImageButton) findViewById(R.id.carInfoButton);
		carInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the other commands, this one skips the online check, so the info fetch
				// runs even for an offline car.
				new CarInfoThread().start();
			}
		});
		
		locationButton=(ImageButton) findViewById(R.id.locationButton);
		locationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check reads a stored flag and makes no request, so the command is only
				// attempted when the map marks the car online at tap time.
				if(getCarState()){
					new LocationThread().start();
				}else{
					Toast.makeText(TeamCarOption.this, R.string.teamOption_DWFailOffLine, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		shefangButton=(ImageButton) findViewById(R.id.shefangButton);
		shefangButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getCarState()){
					new shefangThread().start();
				}else{
					Toast.makeText(TeamCarOption.this, R.string.teamOption_SFFailOffLine, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		chefangButton=(ImageButton) findViewById(R.id.chefangButton);
		chefangButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getCarState()){
					new chefangThread().start();
				}else{
					Toast.makeText(TeamCarOption.this, R.string.teamOption_CFFailOffLine, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		kaiyouButton=(ImageButton) findViewById(R.id.kaiyouButton);
		kaiyouButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getCarState()){
					new KaiyouThread().start();
				}else{
					Toast.makeText(TeamCarOption.this, R.string.teamOption_KYFailOffLine, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		duanyouButton=(ImageButton) findViewById(R.id.duanyouButton);
		duanyouButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getCarState()){
					new DuanyouThread().start();
				}else{
					Toast.makeText(TeamCarOption.this, R.string.teamOption_DYFailOffLine, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		restartButton=(ImageButton) findViewById(R.id.restartButton);
		restartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(getCarState()){
					new RestartThread().start();
				}else{
					Toast.makeText(TeamCarOption.this, R.string.teamOption_CQFailOffLine, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		carHistoryButton=(ImageButton) findViewById(R.id.carHistoryButton);
		carHistoryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens SelectDate without extras; nothing about the car is passed in the Intent.
				Intent intent=new Intent();
				intent.setClass(TeamCarOption.this, SelectDate.class);
				startActivity(intent);
			}
		});
		
		carQueryParam=(ImageButton) findViewById(R.id.carQueryParam);
		carQueryParam.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The query dialog checks the online flag only after an item is chosen, and
				// dismisses itself whether a thread was started or a toast was shown.
				Builder builer=new AlertDialog.Builder(TeamCarOption.this).setTitle(R.string.teamOption_CXParam).setItems(pars, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(getCarState()){
							new checkParamThread(which).start();
						}else{
							Toast.makeText(TeamCarOption.this, R.string.teamOption_CXFailOffLine, Toast.LENGTH_SHORT).show();
						}
						dialog.dismiss();
					}
				}).setNeutralButton(R.string.HELP, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Intent intent=new Intent();
						// Help receives the integer extra "code" set to 1.
						intent.putExtra("code", 1);
						intent.setClass(TeamCarOption.this, Help.class);
						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.CANCEL_LABEL, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builer.show();
			}
		});
		
		carSetParam=(ImageButton) findViewById(R.id.carSetParam);
		carSetParam.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(TeamCarOption.this, TeamSetParam.class);
				startActivity(intent);
			}
		});
		
		// Assigned last in onCreate, yet before any click can be delivered, so a thread started
		// from a button always finds handler set.
		handler=new Handler(){
			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {
				
				// The codes are 1 for info, 2 for location, 3 for shefang, 4 for chefang, 5 for
				// restart, 6 for a parameter query, 8 for kaiyou and 9 for duanyou; a code with no
				// case is dropped without any message.
				switch(msg.what){
				case 1:
					// Back may have closed the screen while the info was fetched; no dialog then.
					if(isFinishing()) break;
					Builder dilog=new AlertDialog.Builder(TeamCarOption.this);
					dilog.setTitle(R.string.carMain_userInfo);
					// Reads glob.curCar, which teamGetCarInfo has made the chosen car from carMap
					// with the fetched owner fields; a field with no value shows up as "null".
					Car car=glob.curCar;
					String[] info={
							getResources().getString(R.string.carMain_userInfo_driver)+car.getDriver(),
							getResources().getString(R.string.carMain_userInfo_carNo)+car.getCarNO(),
							getResources().getString(R.string.carMain_userInfo_machineNo)+car.getMachineNO(),
							getResources().getString(R.string.carMain_userInfo_driverTel)+car.getDriverTel(),
							getResources().getString(R.string.carMain_userInfo_joinTime)+car.getJoinTime(),
							getResources().getString(R.string.carMain_userInfo_overServiceTime)+car.getOverServiceTime()
					};
					dilog.setItems(info, null);
					dilog.setPositiveButton(R.string.OK_LABEL, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					dilog.create().show();
					break;
				case 2:
					// Bundle.getBoolean returns false when the key is absent, so a message without
					// "result" would show the failure toast; every sender of codes 2 to 9 puts the
					// key.
					boolean result=msg.getData().getBoolean("result");
					if(result){
						Toast.makeText(TeamCarOption.this, R.string.teamOption_DWSucc, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(TeamCarOption.this, R.string.teamOption_DWFail, Toast.LENGTH_SHORT).show();
					}
					break;
				case 3:
					result=msg.getData().getBoolean("result");
					if(result){
						Toast.makeText(TeamCarOption.this, R.string.teamOption_SFSucc, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(TeamCarOption.this, R.string.teamOption_SFFail, Toast.LENGTH_SHORT).show();
					}
					break;
				case 4:
					result=msg.getData().getBoolean("result");
					if(result){
						Toast.makeText(TeamCarOption.this, R.string.teamOption_CFSucc, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(TeamCarOption.this, R.string.teamOption_CFFail, Toast.LENGTH_SHORT).show();
					}
					break;
				case 5:
					result=msg.getData().getBoolean("result");
					if(result){
						Toast.makeText(TeamCarOption.this, R.string.teamOption_CQSucc, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(TeamCarOption.this, R.string.teamOption_CQFail, Toast.LENGTH_SHORT).show();
					}
					break;
				case 6:
					result=msg.getData().getBoolean("result");
					if(result){
						Toast.makeText(TeamCarOption.this, R.string.teamOption_CXParamSucc, Toast.LENGTH_SHORT).show();
					}else{
						// Only a failed parameter query uses LENGTH_LONG; every other toast here
						// is short.
						Toast.makeText(TeamCarOption.this, R.string.teamOption_CXParamFail, Toast.LENGTH_LONG).show();
					}
					break;
					
				case 8:
					result=msg.getData().getBoolean("result");
					if(result){
						Toast.makeText(TeamCarOption.this, R.string.teamOption_KYSucc, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(TeamCarOption.this, R.string.teamOption_KYFail, Toast.LENGTH_SHORT).show();
					}
					break;
				case 9:
					result=msg.getData().getBoolean("result");
					if(result){
						Toast.makeText(TeamCarOption.this, R.string.teamOption_DYSucc, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(TeamCarOption.this, R.string.teamOption_DYFail, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}
	/**
	 * Needs glob.carMap to hold an entry for glob.carId, since the lookup result is dereferenced
	 * directly; the answer is the car's isOnline flag at the moment of the call.
	 */
	private boolean getCarState(){
		return glob.carMap.get(glob.carId).isOnline();
	}
	/**
	 * Sends the location request off the UI thread and passes its boolean back as code 2; the
	 * other command threads below follow the same pattern with their own tbitPt call and code.
	 */
	class LocationThread extends Thread{
		public void run(){
			 boolean result=glob.tbitPt.teamCarLocation(glob.carId);
			 Message msg=new Message();
			 msg.what=2;
			 Bundle b=new Bundle();
			 b.putBoolean("result", result);
			 msg.setData(b);
			 handler.sendMessage(msg);
		}
	}
	class CarInfoThread extends Thread{
		public void run(){
			// The return value of teamGetCarInfo is not used, so code 1 is sent and the dialog
			// opens whether or not the fetch worked, showing whatever glob.curCar then holds.
			glob.tbitPt.teamGetCarInfo(glob.carId);
			Message msg=new Message();
			msg.what=1;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs teamShefang for the current car and reports its result as code 3.
	 */
	class shefangThread extends Thread{
		public void run(){
			boolean result=glob.tbitPt.teamShefang(glob.carId);
			Message msg=new Message();
			msg.what=3;
			Bundle b=new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs teamChefang for the current car and reports its result as code 4.
	 */
	class chefangThread extends Thread{
		public void run(){
			boolean result=glob.tbitPt.teamChefang(glob.carId);
			Message msg=new Message();
			msg.what=4;
			Bundle b=new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Reports as code 8, not 7, and the handler's kaiyou branch matches it.
	 */
	class KaiyouThread extends Thread{
		public void run(){
			boolean result=glob.tbitPt.teamKaiyou(glob.carId);
			Message msg=new Message();
			msg.what=8;
			Bundle b=new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs teamDuanyou for the current car and reports its result as code 9.
	 */
	class DuanyouThread extends Thread{
		public void run(){
			boolean result=glob.tbitPt.teamDuanyou(glob.carId);
			Message msg=new Message();
			msg.what=9;
			Bundle b=new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs teamCarRestart for the current car and reports its result as code 5, whose toasts use
	 * the CQ strings.
	 */
	class RestartThread extends Thread{
		public void run(){
			boolean result=glob.tbitPt.teamCarRestart(glob.carId);
			Message msg=new Message();
			msg.what=5;
			Bundle b=new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	/**
	 * Holds the item index tapped in the query dialog, from 0 to pars.length - 1 (0 to 16 for the
	 * 17 names), and sends pars[id] rather than a car id, so checkParam is not given glob.carId
	 * here.
	 */
	class checkParamThread extends Thread{
		private int id=0;
		public checkParamThread(int id){
			this.id=id;
		}
		public void run(){
			boolean result=glob.tbitPt.checkParam(pars[id]);
			Message msg=new Message();
			msg.what=6;
			Bundle b=new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A held Back key repeats with a count above zero, and only the first press, with count 0,
		// calls finish.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			finish();
        }
		// Returns false for every key, including the Back press that was just acted on.
		return false;
	}
}
