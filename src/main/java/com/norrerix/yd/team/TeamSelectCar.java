/*
 * Shows the user's team tree as a drill-down list: the sub-teams of the current team, then its
 * cars. The rows are built from glob.user's team list and glob.carMap. getData builds the rows
 * into tempList, background threads do so under tempList's lock, and the UI-thread handler copies
 * them into list, which backs the adapter. A HandlerThread runs two repeating polls: an online
 * refresh every minute and a user-message check every 15 seconds. onDestroy stops both polls and
 * quits that thread. Tapping a car row or picking a plate in the search field opens TeamLocation,
 * unless that car reports isServiceStatus.
 */
package com.norrerix.yd.team;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.norrerix.yd.R;
import com.norrerix.yd.Setting;
import com.norrerix.yd.TbitApplication;
import com.norrerix.yd.bean.Car;
import com.norrerix.yd.bean.Team;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class TeamSelectCar extends Activity{
	private TbitApplication glob;
	private Intent intent;
	private SimpleAdapter adapter;
	private AutoCompleteTextView findCar;
	private ListView teamCarList;
	private Handler handler;
	private ImageButton ImageButtonFindCar;
	private ImageButton ImageButtonback;
	private long exitTimeMillis = 0;
	private MediaPlayer mMediaPlayer;
	/**
	 * Rows the adapter shows; only changed on the UI thread, either in initList or in the handler.
	 */
	private List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
	/**
	 * Staging rows filled by getData; every rebuild clears it first because getData only appends.
	 */
	private List<Map<String,Object>> tempList=new ArrayList<Map<String,Object>>();
	/**
	 * Parent of the team being shown; 0 means the top level, where the back button is hidden and
	 * the back key starts logout.
	 */
	private int currentTeamParentId = 0;
	private int currentTeamId = 0;
	private Runnable getOnlineRunnable=null;
	private Runnable getMessageRunnable=null;
	// The two polls wait for the server on this thread, not on the UI thread.
	private HandlerThread pollThread;
	private Handler pollHandler;
	/**
	 * Plate strings copied from glob.carNOIdMap's keys, used as the search field's dropdown
	 * entries.
	 */
	private String[] carNOs;
	//底部菜单
	private LinearLayout btnSetting;
	private LinearLayout btnLogout;
	
	/**
	 * Highlights a menu item while it is pressed; returning false lets the click listeners still
	 * fire.
	 */
	private View.OnTouchListener tchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				v.setBackgroundResource(R.drawable.menu_bar);
			else if(event.getAction() == MotionEvent.ACTION_UP)
				v.setBackgroundColor(Color.TRANSPARENT);
			return false;
		}
	};
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		glob = (TbitApplication) getApplicationContext();
		// Assigned here because the handler reads the messageVoiceOn preference from glob.sp.
		glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teamselectcar);
		initMenu();
		mMediaPlayer=MediaPlayer.create(this, R.raw.msg);
		try {
			mMediaPlayer.prepare();
		} catch (Exception e) {
		}
		carNOs = new String[glob.carNOIdMap.size()];
		Iterator<String> iter = glob.carNOIdMap.keySet().iterator();
		for(int i=0;iter.hasNext();i++){
			String carNO = iter.next();
			carNOs[i] = carNO;
		}
		ArrayAdapter<String> adapterT = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, carNOs);
		findCar = (AutoCompleteTextView) findViewById(R.id.editText);
		findCar.setAdapter(adapterT);
		findCar.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Looks up the id by the text now in the field, which after a dropdown pick is one
				// of the keys copied into carNOs.
				glob.carId = glob.carNOIdMap.get(findCar.getText().toString());
				// A car in service stop only shows the MachineStop toast and is not opened.
				if(glob.carMap.get(glob.carId).isServiceStatus()){
					Toast.makeText(TeamSelectCar.this, R.string.MachineStop,Toast.LENGTH_LONG).show();
				}else{
					intent=new Intent();
					intent.setClass(TeamSelectCar.this, TeamLocation.class);
					startActivity(intent);
				}
			}
		});
		// initList runs before the polls start below, so no other thread touches tempList while it
		// builds the first rows.
		initList();
		ImageButtonFindCar=(ImageButton)findViewById(R.id.ImageButtonFindCar);
		ImageButtonFindCar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(findCar.getVisibility() == View.VISIBLE)
					findCar.setVisibility(View.GONE);
				else
					findCar.setVisibility(View.VISIBLE);
			}
		});
		
		ImageButtonback=(ImageButton)findViewById(R.id.ImageButtonback);
		ImageButtonback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				getBack();
			}
		});
		// Created without a looper argument on the UI thread, so handleMessage runs there. what 0
		// comes from the message poll, 1 from GetDataThread and 2 from the online poll.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle b=msg.getData();
				if(msg.what==0){
					String result=b.getString("result");
					if(result!=null){
						// The chime plays unless the user switched it off; a missing preference
						// counts as on. A poll that ends after onDestroy finds the player released.
						if(mMediaPlayer!=null && glob.sp.getBoolean("messageVoiceOn",true))
							mMediaPlayer.start();
						Toast.makeText(TeamSelectCar.this, result, Toast.LENGTH_LONG).show();
					}
				}else if(msg.what==1 || msg.what==2){
					// The adapter is bound to list, not tempList, so the rows are copied here on
					// the handler's thread and only then announced with notifyDataSetChanged.
					// tempList is rebuilt on other threads, so it is read and rebuilt under its lock.
					synchronized(tempList){
						list.clear();
						list.addAll(tempList);
						System.out.println("list:"+list);
						System.out.println("tempList:"+tempList);
					}
					adapter.notifyDataSetChanged();
				}
				
			}
		};
		// The sync call finishes before the rows are rebuilt, so each refresh is built after it
		// returns.
		getOnlineRunnable=new Runnable(){
			public void run(){
				glob.tbitPt.T_getOnlineSyn();
				synchronized(tempList){
					tempList.clear();
					getData(currentTeamId);
				}
				Message msg = new Message();
				msg.what=2;
				handler.sendMessage(msg);
				// Reposts itself every 60,000 ms on pollHandler, so it repeats until onDestroy
				// removes it.
				pollHandler.postDelayed(this, 1000 * 60 * 1);
			}
		};
		// The thread must be started before getLooper, and handler must already exist because both
		// runnables send to it.
		pollThread=new HandlerThread("poll");
		pollThread.start();
		pollHandler=new Handler(pollThread.getLooper());
		pollHandler.post(getOnlineRunnable);
		getMessageRunnable=new Runnable(){
			public void run(){
				String messages = glob.tbitPt.getUserMessage();
				Message message=new Message();
				message.what=0;
				Bundle b = new Bundle();
				b.putString("result",messages);
				message.setData(b);
				handler.sendMessage(message);
				// Polls every 15 seconds, independent of the one-minute online refresh; both send
				// their results to this handler, so they are told apart by msg.what.
				pollHandler.postDelayed(this, 1000 * 15);
			}
		};
		pollHandler.post(getMessageRunnable);
	}
	/**
	 * One-off rebuild after a navigation step; it sends what 1 so the handler swaps in the new
	 * rows.
	 */
	class GetDataThread extends Thread{
		@Override
		public void run() {
			synchronized(tempList){
				tempList.clear();
				getData(currentTeamId);
			}
			Message msg = new Message();
			msg.what=1;
			handler.sendMessage(msg);
		}
		
	}
	/**
	 * Moves up one level by finding the team whose id is currentTeamParentId. For example, team B
	 * (id 5) has parent A (id 1), and A's parent is 0. While B is shown, current is 5 and parent
	 * is 1. getBack then sets current to 1 and parent to 0, hides the back button and shows the
	 * search button. If no team matches, the ids stay the same and the list only reloads.
	 */
	private void getBack() {
		List<Team> teamList = glob.user.getTeamList();
		for(Team t:teamList){
			if(currentTeamParentId == t.getTeamID()){
				currentTeamId = currentTeamParentId;
				currentTeamParentId = t.getParentTeamID();
				break;
			}
		}
		new GetDataThread().start();
		if(currentTeamParentId != 0){
			ImageButtonback.setVisibility(View.VISIBLE);
		}else{
			ImageButtonback.setVisibility(View.GONE);
			ImageButtonFindCar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The first team whose parent id is 0 becomes the root, and its rows are built straight into
	 * list.
	 */
	public void initList(){
		teamCarList=(ListView)findViewById(R.id.teamCarList);
		List<Team> teamList = glob.user.getTeamList();
		if(teamList != null && teamList.size()>0){
			for(Team t:teamList){
				if(t.getParentTeamID() == 0){
					currentTeamId = t.getTeamID();
					getData(t.getTeamID());
					list.addAll(tempList);
					break;
				}
			}
		}else{
			Toast.makeText(this, R.string.teamSelectCar_NETWORKERROR, Toast.LENGTH_SHORT).show();
		}
		//设置List适配器
		adapter=new SimpleAdapter(
				this, 
				list,
				R.layout.vlist,
				new String[]{"img", "title", "info", "type", "id", "showcar"},
				new int[]{R.id.img,R.id.title,R.id.info, R.id.type, R.id.id, R.id.showcar}
			);
		teamCarList.setAdapter(adapter);
		teamCarList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Map<String,Object> m = list.get(position);
				// type 2 marks a team row and type 3 a car row, as getData sets them.
				if((int)m.get("type")==2){
					int teamId=(Integer)m.get("id");
					List<Team> teamList = glob.user.getTeamList();
					for(Team t:teamList){
						if(teamId == t.getTeamID()){
							currentTeamId = t.getTeamID();
							currentTeamParentId = t.getParentTeamID();
							break;
						}
					}
					new GetDataThread().start();
					ImageButtonback.setVisibility(View.VISIBLE);
					ImageButtonFindCar.setVisibility(View.GONE);	
				}else{
					if(glob.carMap.get((Integer)m.get("id")).isServiceStatus()){
						Toast.makeText(TeamSelectCar.this, R.string.MachineStop,Toast.LENGTH_LONG).show();
					}else{
						glob.carId=(Integer)m.get("id");
						intent=new Intent();
						intent.setClass(TeamSelectCar.this, TeamLocation.class);
						startActivity(intent);
					}
				}
			}
		});
	}
	
	/**
	 * Appends the rows of one team without clearing: first one row per direct child team, then one
	 * row per car. If several teams share the id, the last one found is used.
	 */
	private void getData(int teamId){
		List<Team> teamList = glob.user.getTeamList();
		Team t = null;
		for(Team t1:teamList){
			if(t1.getTeamID()==teamId){
				t=t1;
			}
		}
		// No team has this id when the account has no teams: there are no rows to add.
		if(t==null) return;
		for(Team team:teamList){
			if(team.getParentTeamID() == t.getTeamID()){
				Map<String,Object> map=new HashMap<String,Object>();
				map.put("img", R.drawable.team);
				map.put("title", team.getTeamName());
				// Child team rows show their car count, for example "[3]" for a team with three
				// cars.
				map.put("info", "["+team.getCars().size()+"]");
				map.put("type", 2);
				map.put("id", team.getTeamID());
				map.put("showcar", R.drawable.plus);
				tempList.add(map);
			}
		}
		List<Car> carList = t.getCars();
		for(Car car:carList){
			Map<String,Object> map=new HashMap<String,Object>();
			String state = "";
			// The row's details come from glob.carMap by car id, not from the Car held in the
			// team's list.
			Car car1 = glob.carMap.get(car.getCarID());			
			map.put("title", car1.getCarNO());
			// A moving car shows its speed, for example "[40km/h]". A stopped online car shows the
			// static text, and an offline car shows the offline text. A car in service stop gets
			// ",ServiceStop text" appended, giving for example "[40km/h,…]".
			if(car1.isOnline()){
				if(car1.getSpeed()>0) {
					map.put("img", R.drawable.caron);
					state = car1.getSpeed()+"km/h";
				}
				else {
					map.put("img", R.drawable.carstatic);
					state = this.getResources().getString(R.string.teamSelectCar_static);
				}
			}else{
				map.put("img", R.drawable.caroff);
				state =this.getResources().getString(R.string.teamSelectCar_offLine);
			}
			if(car1.isServiceStatus()){
				state=state+","+this.getResources().getString(R.string.ServiceStop);
			}
			map.put("info", "["+state+"]");	
			map.put("type", 3);
			map.put("id", car1.getCarID());
			map.put("showcar", R.drawable.showcar);
			tempList.add(map);
		}
	}
	//退出
	public void exit(){
		AlertDialog.Builder builder = new AlertDialog.Builder(TeamSelectCar.this);
		builder.setMessage(R.string.carMain_sureToLogout);
		builder.setCancelable(false).setPositiveButton(R.string.OK_LABEL,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					glob.tbitPt.C_Logout();
					glob.carNOIdMap.clear();
					glob.carMap.clear();
					glob.carId=0;
					finish();
				}
			}).setNegativeButton(R.string.CANCEL_LABEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At the top level two back presses within 3000 ms log out. For example, presses at 0 and
		// 2000 ms log out, but presses at 0 and 4000 ms only show the toast again and restart the
		// timer. Below the top level the back key moves up one level instead.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
			if(currentTeamParentId == 0){
				if((System.currentTimeMillis()-exitTimeMillis) > 3000) {
					Toast.makeText(this,R.string.SURETOLOGOUT, Toast.LENGTH_SHORT).show();
					exitTimeMillis = System.currentTimeMillis();
				} else {
					glob.tbitPt.C_Logout();
					glob.carNOIdMap.clear();
					glob.carMap.clear();
					glob.carId=0;
					finish();
				}		
			}else{
				getBack();
			}
		}
		return false;
	}
	
	private void initMenu(){
		btnSetting = (LinearLayout) findViewById(R.id.btnSetting);
		btnLogout = (LinearLayout) findViewById(R.id.btnLogout);
		btnSetting.setOnTouchListener(tchListener);
		btnLogout.setOnTouchListener(tchListener);
		btnSetting.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(TeamSelectCar.this, Setting.class);
				startActivity(intent);
			}
		});
		btnLogout.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				exit();
			}
		});
	}

	@Override
	protected void onDestroy() {
		pollHandler.removeCallbacks(getOnlineRunnable);
		pollHandler.removeCallbacks(getMessageRunnable);
		pollThread.quit();
		mMediaPlayer.release();
		mMediaPlayer=null;
		super.onDestroy();
	}
	
}
