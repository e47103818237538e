/*
 * Login screen that fills its fields from the UserInfo preferences, checks network and external
 * storage, and checks for an update before anything else. Blocking work (the update check, the
 * login call and the data preload) runs on worker threads that report to one main-thread handler:
 * message 0 carries the login result and message 1 the update result. When no update is reported
 * and auto login is ticked, the handler presses the login button itself. A successful login opens
 * CarMain for type 3 accounts and TeamSelectCar otherwise.
 */
package com.norrerix.yd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.norrerix.yd.car.CarMain;
import com.norrerix.yd.team.TeamSelectCar;
import com.norrerix.yd.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint({ "WorldReadableFiles", "WorldWriteableFiles", "HandlerLeak" })
public class Login extends Activity implements View.OnClickListener{
	private Spinner userType;
	private AutoCompleteTextView userName;
	private EditText password;
	private CheckBox savePsw;
	private CheckBox autoLogin;
	private ImageView loginButton;
	private TbitApplication glob;	
	private Handler handler;	
	private CustomProgressDialog progressDialog = null;	
	// Spinner labels. Position 0 is saved as type 3 with keys user and psw; position 1 is saved as
	// type 2 with keys team and tpsw.
	private List<String> ltUserType = new ArrayList<String>();
	private ArrayAdapter<String> aaUserType;
	private UpdateManager manager = new UpdateManager(this);
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		glob = (TbitApplication)getApplicationContext();
		
		progressDialog = new CustomProgressDialog(this);
		
		//检查网络状态
		initCheckNetwork(this);
		
		//检查语言
		if("en".equals(Locale.getDefault().getLanguage())){
			// Any other locale leaves tbitPt's language unchanged.
			glob.tbitPt.setLanguage("en");
		}

		userType = (Spinner)findViewById(R.id.usertype);
		userName = (AutoCompleteTextView)findViewById(R.id.username);
		password = (EditText)findViewById(R.id.psw);		
		savePsw = (CheckBox)findViewById(R.id.savepsw);
		autoLogin = (CheckBox)findViewById(R.id.autologin);
		loginButton = (ImageView)findViewById(R.id.dologin);
		loginButton.setOnClickListener(this);
		initShareConfig();
		
		// Without mounted external storage, only a dialog that closes the screen is shown; the
		// listeners, handler and update check below are never set up.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			  new AlertDialog.Builder(this).setMessage(R.string.login_SDTips)
			  	.setCancelable(false)
		        .setNeutralButton(R.string.OK_LABEL, new DialogInterface.OnClickListener(){
		            public void onClick(DialogInterface dialog, int whichButton){
		            	Login.this.finish();
		           }}).show();
			  
	    }else{
	    	savePsw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					// Each toggle is committed at once, whether or not a login follows.
					glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
					glob.sp.edit().putBoolean("savePsw", arg1).commit();
				}});
	    	
	    	autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
					glob.sp.edit().putBoolean("autoLogin", arg1).commit();
				}});
	    		  	  
			initUserType();		
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Every message ends a wait, so the progress dialog from either the update
					// check or the login is closed first.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Bundle tBundle = msg.getData();
					switch (msg.what) {
					case 0:
						String result = tBundle.getString("Result");
						// A null result means success; glob.user's type, set in onClick before the
						// login thread started, chooses the next screen.
						if (result == null) {
							Intent intent = new Intent();
							if(glob.user.getType() == 3){
								intent.setClass(Login.this, CarMain.class);
							}else{
								intent.setClass(Login.this, TeamSelectCar.class);
							}
							startActivity(intent);
							
						} else {
							// login_connFail is a key for a localised message; any other text is
							// shown as received.
							if("login_connFail".equals(result)){
								Toast.makeText(Login.this, R.string.login_connFail, Toast.LENGTH_SHORT).show();
							}else{
								Toast.makeText(Login.this, result, Toast.LENGTH_SHORT).show();
							}							
						}
						break;
						
					case 1:
						// true opens the update notice instead of logging in. Only when no update
						// is reported does auto login press the button, so auto login needs the
						// network to be up at start.
						if(tBundle.getBoolean("result")){
							manager.showNoticeDialog();
						}else{
							if(autoLogin.isChecked())
								loginButton.performClick();
						}
						break;
					default:
						break;
					}
					super.handleMessage(msg);
				}
			};
			loadDefaultConfig();			
					
			if (CheckNetwork(this)) {	    	
		    	progressDialog.setMessage("初始化");
		    	progressDialog.show();
		    	new checkUpdateThread().start();
			}
			
		}	    
	}
	
	// Only warns; the screen stays usable, and onClick checks the network again.
	private void initCheckNetwork(Context context) {  
		boolean flag = CheckNetwork(this);  
        if(!flag){  
        	AlertDialog.Builder b=new AlertDialog.Builder(context);
    		b.setTitle(R.string.TIP);
    		b.setMessage(context.getString(R.string.net_work_message));
    		b.setNeutralButton(R.string.OK_LABEL, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	dialog.cancel();
    	        }
    		}).create();  		
    		b.show();         
        }          
	}
		
	// False when there is no active network or it is not available.
	private Boolean CheckNetwork(Context context) {  
		boolean flag = false;  
        ConnectivityManager cwjManager =(ConnectivityManager)context.getSystemService(Activity.CONNECTIVITY_SERVICE);  
        if (cwjManager.getActiveNetworkInfo() != null)  
        	flag = cwjManager.getActiveNetworkInfo().isAvailable();          
        return flag;  
    }  
	
	private void initShareConfig(){
		glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// Type 2 is a team account; 3 or the default 0 selects the single-user fields.
		if (glob.sp.getInt("type", 0) == 2) {
			userType.setSelection(1);
			userName.setText(glob.sp.getString("team", null));
			password.setText(glob.sp.getString("tpsw", null));
		} else {
			userType.setSelection(0);
			userName.setText(glob.sp.getString("user", null));
			password.setText(glob.sp.getString("psw", null));
		}		
		savePsw.setChecked(glob.sp.getBoolean("savePsw", false));
		autoLogin.setChecked(glob.sp.getBoolean("autoLogin", false));
	}
	
	private void initUserType(){
		ltUserType.add(getResources().getString(R.string.login_user));
		ltUserType.add(getResources().getString(R.string.login_team));
		
		glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		if (glob.sp.getInt("type", 0) == 2) {
			userType.setSelection(1);
		}
		
		aaUserType = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, ltUserType);
		aaUserType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		userType.setAdapter(aaUserType);
		
		userType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int index,long arg3) {
				glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
				// Switching account type swaps in the name and password saved for that type; a
				// missing key gives null, which empties the field.
				if (index == 0) {					
					userName.setText(glob.sp.getString("user", null));
					password.setText(glob.sp.getString("psw", null));
				} else {
					userName.setText(glob.sp.getString("team", null));
					password.setText(glob.sp.getString("tpsw", null));
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}  
		});  
	}
	
	private void loadDefaultConfig(){
		// Setting the adapter in initUserType moves the spinner to its first item, so the saved
		// type is selected again here. The selection listener then loads that type's saved name
		// and password.
		if (glob.sp.getInt("type", 0) == 2) {
			userType.setSelection(1);
		} else {
			userType.setSelection(0);
		}	
		
		// Focus goes to the first empty field, or to the login button when both are filled.
		if (userName.getText().length() == 0) {
			userName.requestFocus();
		} else if (password.getText().length() == 0) {
			password.requestFocus();
		}else{
			loginButton.requestFocus();
		}
	}
	
	public void onClick(View v) {
		if(v.getId() == R.id.dologin){
			if(CheckNetwork(this)){
				// Both name and password must be non-empty.
				if ("".equals(userName.getText().toString()) || "".equals(password.getText().toString())) {
					Toast.makeText(this, R.string.login_notNull, Toast.LENGTH_SHORT).show();
					return;
				}
				//保存密码
				if(savePsw.isChecked()){
					// With save ticked, the type, name and password are stored under the keys of
					// the selected type; a team login, for example, stores type 2, team and tpsw.
					glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
					if(userType.getSelectedItemPosition() == 0){
						glob.sp.edit().putInt("type", 3).commit();
						glob.sp.edit().putString("user", userName.getText().toString()).commit();
						glob.sp.edit().putString("psw", password.getText().toString()).commit();
					}else{
						glob.sp.edit().putInt("type", 2).commit();
						glob.sp.edit().putString("team", userName.getText().toString()).commit();
						glob.sp.edit().putString("tpsw", password.getText().toString()).commit();
					}
				}else{
					//不保存密码
					glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
					// Unticked clears only that type's password; the saved name and type stay.
					if(userType.getSelectedItemPosition() == 0){
						glob.sp.edit().putString("psw", null).commit();
					}else{
						glob.sp.edit().putString("tpsw", null).commit();
					}
				}
				
				// The same 3/2 codes as in the preferences decide, in LoginThread and the handler,
				// which data to load and which screen opens.
				if(userType.getSelectedItemPosition() == 0){
					glob.user.setType(3);
				}else{
					glob.user.setType(2);
				}
				glob.user.setName(userName.getText().toString());
				glob.user.setPsw(password.getText().toString());
				
				progressDialog.setMessage(getResources().getString(R.string.login_requestServerTips));
				progressDialog.show();
				// The login runs off the main thread; its result returns as message 0.
				new Thread(new LoginThread()).start();
			}else{
				Toast.makeText(this, R.string.net_work_message, Toast.LENGTH_SHORT).show();
			}			
		}		
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) { 
		  // Back finishes the activity; returning false reports every key as unhandled.
		  if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0){   
                finish();      
		  }
		   return false;   
	 }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	// The login call returns null on success or a message to show. On success, the account's data
	// is loaded synchronously before the handler is told, so the next screen starts with it.
	class LoginThread implements Runnable {

		@Override
		public void run() {
			String failMessage = glob.tbitPt.Login();	
			if(failMessage == null){
				// Type 3 loads car data, online state and last positions; any other type loads the
				// team equivalents.
				if(glob.user.getType() == 3){
					glob.tbitPt.C_LoadCarDataSyn();
					glob.tbitPt.C_getOnlineSyn();
					glob.tbitPt.C_GetAllLastPositionSyn();
				}else{
					glob.tbitPt.teamMgr();
					glob.tbitPt.T_getOnlineSyn();
					glob.tbitPt.T_LastPosition();
				}
			}			
			Message message = new Message();
			message.what = 0;
			Bundle tBundle = new Bundle();
			// Sent in every case; a null value tells the handler that the login succeeded.
			tBundle.putString("Result", failMessage);
			message.setData(tBundle);
			Login.this.handler.sendMessage(message);
		}
	}
	
	// Runs the update check off the main thread and posts its boolean as message 1.
	class checkUpdateThread extends Thread{

		@Override
		public void run() {
			boolean result = manager.checkUpdate();
			Message msg=new Message();
			msg.what=1;
			Bundle b =new Bundle();
			b.putBoolean("result", result);
			msg.setData(b);
			handler.sendMessage(msg);
		}
		
	}
	
}
