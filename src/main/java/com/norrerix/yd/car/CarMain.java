/*
 * Main menu screen for the logged-in user's current vehicle. It builds a nine-cell grid from
 * parallel label and icon arrays and sends each tap to location, arming, disarming, track query,
 * vehicle info, parameter query or info screens through showMenu. State is shared through the
 * application object glob: the current car, the car maps, the protocol client tbitPt and
 * preferences. A background handler thread polls online status every minute and user messages
 * every 15 seconds. It also receives results from worker threads as messages coded 0, 1 and 2.
 * onDestroy stops the polling and clears the shared car maps.
 */
package com.norrerix.yd.car;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.norrerix.yd.AboutYd;
import com.norrerix.yd.Help;
import com.norrerix.yd.NewsList;
import com.norrerix.yd.R;
import com.norrerix.yd.SelectDate;
import com.norrerix.yd.ServicePointList;
import com.norrerix.yd.Setting;
import com.norrerix.yd.TbitApplication;
import com.norrerix.yd.bean.Car;
import com.norrerix.yd.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The lint warning is suppressed for the anonymous Handler subclass created in onCreate, which
 * keeps a reference to this activity.
 */
@SuppressLint("HandlerLeak")
public class CarMain extends Activity {
    TbitApplication glob;
    private MediaPlayer mMediaPlayer;
    /**
     * Time of the last first back press; starting at 0 makes the first press always fall outside
     * the 3000 ms window in onKeyDown.
     */
    private long exitTimeMillis = 0;
    private LinearLayout btnSetting;
    private LinearLayout btnLogout;
    /**
     * menuStr and menuIcon are parallel arrays of nine entries; index i is both grid position i
     * and case i in showMenu, so the three must change together.
     */
    private String menuStr[] = new String[9];
    private Integer menuIcon[] = new Integer[9];
    private GridView gridView;
    private Handler handler;
    private Runnable getOnlineRunnable = null;
    private Runnable getMessageRunnable = null;
    private ImageButton ImageButtoncars;
    /**
     * Car numbers offered by the switch dialog, in carNOIdMap key iteration order; filled only
     * when there is more than one car.
     */
    private String carItems[] = null;
    /**
     * Radio item preselected in the switch dialog; starts at 0 and is updated whenever the user
     * picks a car.
     */
    private int curCarIndex = 0;
    private CustomProgressDialog progressDialog = null;
    /**
     * Parameter names listed in the query dialog; the dialog's item index selects pars[which] in
     * checkParamThread.
     */
    private String pars[] = { "PSW", "PHONE", "USER", "SPEED", "FREQ",
            "TRACE", "RADIUS", "VIB", "VIBCALL", "VIBL", "VIBGPS", "SLEEP",
            "POF", "SOFTVERSION", "GSM", "GPS", "VBAT" };
    /**
     * Shows the menu bar background while a bottom button is pressed; returning false lets the
     * button's click listener still fire.
     */
    private View.OnTouchListener tchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.menu_bar);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            }
            return false;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        glob = (TbitApplication) getApplicationContext();
        // Preferences are kept on the application object; the handler reads messageVoiceOn from
        // them before playing the tone.
        glob.sp =this.getSharedPreferences("UserInfo",
                MODE_PRIVATE);
        progressDialog = new CustomProgressDialog(CarMain.this);
        // 初始化菜单区域及点击事件
        menuStr[0] = getResources().getString(R.string.carMain_RealTimePositioning);
        menuStr[1] = getResources().getString(R.string.carMain_SF);
        menuStr[2] = getResources().getString(R.string.carMain_CF);
        menuStr[3] = getResources().getString(R.string.carMain_queryTrajectory);
        menuStr[4] = getResources().getString(R.string.carMain_userInfo);
        menuStr[5] = getResources().getString(R.string.carMain_pSearch);
        menuStr[6] = "关于嘉禾";
        menuStr[7] = "嘉禾新闻";
        menuStr[8] = "服务网点";

        menuIcon[0] = R.drawable.menu_ssdw;
        menuIcon[1] = R.drawable.menu_sf;
        menuIcon[2] = R.drawable.menu_cf;
        menuIcon[3] = R.drawable.menu_gjcx;
        menuIcon[4] = R.drawable.menu_czxx;
        menuIcon[5] = R.drawable.parametersettings;
        menuIcon[6] = R.drawable.about;
        menuIcon[7] = R.drawable.news;
        menuIcon[8] = R.drawable.servicepoint;
        initMenu();
        initGrid();
        // 初始化提示音
        mMediaPlayer = MediaPlayer.create(this, R.raw.msg);
        // The empty catch lets any exception from prepare pass without stopping onCreate.
        try {
            mMediaPlayer.prepare();
        } catch (Exception e) {
        }
        ImageButtoncars = (ImageButton) findViewById(R.id.ImageButtoncars);
        ImageButtoncars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCar();
            }
        });
        // The array is sized from carMap but filled from carNOIdMap keys, so the loop relies on
        // carNOIdMap having no more entries than carMap; with zero or one car the switch button is
        // hidden.
        carItems = new String[glob.carMap.size()];
        if (carItems.length > 1) {
            Set<String> set = glob.carNOIdMap.keySet();
            Iterator<String> carNos = set.iterator();
            int j = 0;
            while (carNos.hasNext()) {
                carItems[j] = carNos.next();
                j++;
            }
        } else {
            ImageButtoncars.setVisibility(View.GONE);
        }
        // The polling, network calls and result handling all run on this background looper, not
        // the UI thread; onDestroy removes the runnables and quits the thread.
        HandlerThread handlerThread = new HandlerThread("threadTag");
        handlerThread.start();
        // Message codes: 0 carries polled message text (null means nothing new), 1 carries a
        // parameter query result, 2 signals that vehicle info has been loaded.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                if (msg.what == 0) {
                    String result = b.getString("result");
                    if (result != null) {
                        // The tone plays only when messageVoiceOn is set, which defaults to true
                        // when the key is absent.
                        if (glob.sp.getBoolean("messageVoiceOn",true)) mMediaPlayer.start();
                            Toast.makeText(CarMain.this, result, Toast.LENGTH_LONG)
                                    .show();
                    }
                } else if (msg.what == 1) {
                    boolean result = b.getBoolean("result");
                    if (result) {
                        Toast.makeText(CarMain.this,
                                R.string.carMain_pSendSuccess, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(CarMain.this, R.string.carMain_pSendFail,
                                Toast.LENGTH_LONG).show();
                    }
                } else if (msg.what == 2) {
                	// Closes the progress dialog opened by showMenu case 4, then shows the info
                	// read from glob.curCar.
                	progressDialog.dismiss();
                	showCarInfo();
                }

            }
        };
        getOnlineRunnable = new Runnable() {
            @Override
            public void run() {
                glob.tbitPt.C_getOnlineSyn();
                // Rescheduling after the call finishes means the one-minute gap runs from the end
                // of each check; the post below starts the first run at once.
                handler.postDelayed(this, 1 * 60 * 1000);
            }
        };
        handler.post(getOnlineRunnable);
        getMessageRunnable = new Runnable() {
            @Override
            public void run() {
                String messages = glob.tbitPt.getUserMessage();
                Message msg = new Message();
                msg.what = 0;
                Bundle b = new Bundle();
                b.putString("result", messages);
                msg.setData(b);
                handler.sendMessage(msg);
                // Same self-rescheduling pattern, every 15,000 ms; each run sends a code 0 message
                // even when the text is null.
                handler.postDelayed(this, 15 * 1000);
            }
        };
        handler.post(getMessageRunnable);
    }

    /**
     * 生成九宫格菜单
     */
    private void initGrid() {
        // Each list entry maps itemImage and itemText to an icon id and a label; SimpleAdapter
        // binds those keys to the image and text views of menuitem by position.
        gridView = (GridView) findViewById(R.id.gridView1);
        ArrayList<HashMap<String, Object>> menuLists = new ArrayList<HashMap<String, Object>>();
        // 将菜单数组转换为ArrayList类型
        for (int i = 0; i < menuStr.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", menuIcon[i]);// 添加图像资源的ID
            map.put("itemText", menuStr[i]);// 按序号做ItemText
            menuLists.add(map);
        }
        // 生成适配器的ImageItem 与动态数组的元素相对应
        SimpleAdapter adpter = new SimpleAdapter(this, menuLists,
                R.layout.menuitem, // item的XML实现
                new String[] { "itemImage", "itemText" }, // 动态数组与ImageItem对应的子项
                new int[] { R.id.imageView_ItemImage, R.id.textView_ItemText } // ImageItem的XML文件里面的一个ImageView和一个TextView的ID
        );
        // 添加并且显示
        gridView.setAdapter(adpter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                showMenu(position);
            }
        });
    }

    /**
     * While the current car's service status is set, every menu item is blocked with a toast.
     * Otherwise the title extra is set from menuStr; for example, tapping position 3 starts
     * SelectDate with menuStr[3] as title.
     */
    public void showMenu(int iSel) {
        if(glob.curCar.isServiceStatus()){
    		Toast.makeText(CarMain.this,R.string.MachineStop,Toast.LENGTH_LONG).show();
    	}else{
        Intent intent = new Intent();
        intent.putExtra("title", menuStr[iSel]); // AboutYd, NewsList and ServicePointList show it
        switch (iSel) {
        case 0: // 监控
            // The position request is sent before the location screen opens; an offline car still
            // gets the screen, plus a warning toast.
            glob.tbitPt.C_getPos();
            startActivity(new Intent(CarMain.this, CarLocation.class));
            if (!glob.curCar.isOnline()) {
                Toast.makeText(CarMain.this, R.string.carMain_carOffLineTips,
                        Toast.LENGTH_LONG).show();
            }
            break;
        case 1: // 设防
            if (glob.curCar.isOnline()) {
                // The arm command is sent only when online, and the success toast follows sending,
                // not a reply.
                glob.tbitPt.C_SF();
                Toast.makeText(CarMain.this, R.string.carMain_SFSuccess,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CarMain.this, R.string.carMain_SFFail,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        case 2: // 撤防
            if (glob.curCar.isOnline()) {
                glob.tbitPt.C_CF();
                Toast.makeText(CarMain.this, R.string.carMain_CFSuccess,
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CarMain.this, R.string.carMain_CFFail,
                        Toast.LENGTH_SHORT).show();
            }
            break;
        case 3: // 轨迹查询
            intent.setClass(CarMain.this, SelectDate.class);
            startActivity(intent);
            break;
        case 4: // 车辆信息
        	// A non-null service end time is taken as a sign the info is already loaded; otherwise
        	// CarInfoThread fetches it and the code 2 message shows it.
        	if(glob.curCar.getOverServiceTime()!=null){
        		showCarInfo();
        	}else{
        		progressDialog.setMessage(getResources().getString(R.string.carMain_loadCarInfo)); 
                progressDialog.show(); 
        		new CarInfoThread().start();
        	}
            break;
        case 5: // 参数查询
            new AlertDialog.Builder(this)
                    .setTitle(R.string.carMain_pleaseSelectParam)
                    .setItems(pars, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	// Online status is checked when an item is chosen; offline gives the
                        	// same failure toast as a failed query.
                        	if(glob.curCar.isOnline()){
	                        	checkParamThread pt =new checkParamThread(which);
	    						pt.start();
                        	}else{
                        		Toast.makeText(CarMain.this, R.string.carMain_pSendFail, Toast.LENGTH_LONG).show();
                        	}
                            dialog.dismiss();
                        }
                    })
                    .setNeutralButton(R.string.HELP,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                    Intent intent = new Intent();
                                	intent.putExtra("code",1);
                                    intent.setClass(CarMain.this, Help.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.CANCEL_LABEL,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    dialog.dismiss();
                                }
                            }).show();
            break;
		case 6: // 关于
			intent.setClass(CarMain.this, AboutYd.class);
			startActivity(intent);
			break;
		case 7: // 新闻
			intent.setClass(CarMain.this, NewsList.class);
			startActivity(intent);
			break;
		case 8: // 服务网点
			intent.setClass(CarMain.this, ServicePointList.class);
			startActivity(intent);
			break;
        default:
            break;
        }
    }
  }

    /**
     * Picking an item switches glob.curCar at once, looking up car number to id to Car; the OK
     * button only closes the dialog.
     */
    private void switchCar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.carMain_carSwitch);
        builder.setSingleChoiceItems(carItems, curCarIndex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        String carNo = carItems[i];
                        glob.curCar = glob.carMap.get(glob.carNOIdMap.get(carNo));
                        curCarIndex = i;
                        Toast.makeText(
                                CarMain.this,
                                getResources().getString(
                                        R.string.carMain_switchTo) + carNo,
                                Toast.LENGTH_SHORT).show();
                    }
                });
        builder.setPositiveButton(R.string.OK_LABEL,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Builds six rows of label plus value from glob.curCar; Java string concatenation turns any
     * null value into the text "null".
     */
    private void showCarInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.carMain_userInfo);
        Car car = glob.curCar;
        String[] items = new String[6];
        items[0] = getResources().getString(R.string.carMain_userInfo_driver)
                + car.getDriver();
        items[1] = getResources().getString(R.string.carMain_userInfo_carNo)
                + car.getCarNO();
        items[2] = getResources().getString(
                R.string.carMain_userInfo_machineNo)
                + car.getMachineNO();
        items[3] = getResources().getString(
                R.string.carMain_userInfo_driverTel)
                + car.getDriverTel();
        items[4] = getResources().getString(R.string.carMain_userInfo_joinTime)
                + car.getJoinTime();
        items[5] = getResources().getString(
                R.string.carMain_userInfo_overServiceTime)
                + car.getOverServiceTime();
        // Rows get no click listener, so they are display only.
        builder.setItems(items, null);
        builder.setPositiveButton(R.string.OK_LABEL,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.carMain_sureToLogout);
        // Back and outside taps cannot dismiss this dialog; only OK (log out, then finish) or
        // Cancel ends it.
        builder.setCancelable(false)
                .setPositiveButton(R.string.OK_LABEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                glob.tbitPt.C_Logout();
                                finish();
                            }
                        })
                .setNegativeButton(R.string.CANCEL_LABEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void initMenu() {
        btnSetting = (LinearLayout) findViewById(R.id.btnSetting);
        btnLogout = (LinearLayout) findViewById(R.id.btnLogout);
        btnSetting.setOnTouchListener(tchListener);
        btnLogout.setOnTouchListener(tchListener);
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CarMain.this, Setting.class);
                startActivity(intent);
            }
        });
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing both runnables first stops new polls from being queued before the looper is
        // quit.
        handler.removeCallbacks(getOnlineRunnable);
        handler.removeCallbacks(getMessageRunnable);
        // The player is released and the looper quit on the handler's own thread, after the
        // message it may be handling.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mMediaPlayer.release();
                handler.getLooper().quit();
            }
        });
        // Clearing the shared car state leaves no cars from this login for whichever screen comes
        // next.
        glob.curCar = null;
        glob.carMap.clear();
        glob.carNOIdMap.clear();
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// repeatCount 0 ignores auto-repeats from a held key. Example: a press at any time with
    	// exitTimeMillis 0 shows the toast and stores the time; a second press 2000 ms later is
    	// within 3000 ms, so it logs out and finishes.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
    		if (System.currentTimeMillis() - exitTimeMillis > 3000) {
			    Toast.makeText(CarMain.this,R.string.SURETOLOGOUT, Toast.LENGTH_SHORT).show();
					exitTimeMillis = System.currentTimeMillis();
			}else{
		        glob.tbitPt.C_Logout();
		        finish();
			}
    	}
		return false;
    }
    /**
     * Runs one parameter query off the UI thread and reports the boolean to the handler as code 1.
     */
    class checkParamThread extends Thread {
    	private int id;
		public checkParamThread(int id){
			this.id=id;
		}
		public void run() {
			boolean result = glob.tbitPt.checkParam(pars[id]);
            Message msg = new Message();
            msg.what = 1;
            Bundle b = new Bundle();
            b.putBoolean("result",result);
            msg.setData(b);
            handler.sendMessage(msg);
		}
	}
    /**
     * Calls C_Info and then sends an empty code 2 message; the handler takes the data from
     * glob.curCar, not from the message.
     */
    class CarInfoThread extends Thread{
    	@Override
    	public void run() {
    		glob.tbitPt.C_Info();
            Message msg = new Message();
            msg.what = 2;
            handler.sendMessage(msg);
    	}
    }
}
