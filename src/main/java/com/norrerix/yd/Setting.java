/*
 * Shows a preferences screen with five on/off switches. Each switch is a pair of image buttons,
 * one visible at a time, and each is stored as a boolean in the "UserInfo" SharedPreferences kept
 * on the shared application object. Pressing the visible button commits the opposite value and
 * swaps which button of the pair is shown. At start-up, the stored values, or their defaults,
 * decide which button is visible. Other buttons open Help for offline maps, show an about dialog,
 * or check for updates on a worker thread whose answer is posted to handler, which closes the
 * progress dialog and shows either the update notice or a toast.
 */
package com.norrerix.yd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.yd.widgets.CustomProgressDialog;

/**
 * 偏好设置界面
 */
@SuppressLint("HandlerLeak")
public class Setting extends Activity {
    private ImageButton backButton;
    private ImageButton mapOn;
    private ImageButton mapOff;
    private ImageButton showMyLocationOn;
    private ImageButton showMyLocationOff;
    private ImageButton monitorOn;
    private ImageButton monitorOff;
    private ImageButton vectorOn;
    private ImageButton vectorOff;
    private ImageButton offLineMapButton;
    private ImageButton versionCheckButton;
    private ImageButton aboutButton;
    private ImageButton messageVoiceOn;
    private ImageButton messageVoiceOff;
    /**
     * Created anew on each update check, and dismissed in handler when the result message arrives.
     */
    private CustomProgressDialog progressDialog = null;

    // 全局变量对象
    TbitApplication glob;
    /**
     * Built in the constructor with this activity, before onCreate runs. checkUpdate is called on
     * checkUpdateThread, while showNoticeDialog is called on the UI thread from handler.
     */
    private UpdateManager manager; // 自动更新管理对象
    /**
     * Created in onCreate on the UI thread; checkUpdateThread sends to it, so the update result is
     * shown on the UI thread.
     */
    public Handler handler; // 版本更新线程处理器

    public Setting() {
        manager = new UpdateManager(this);
    }

    /**
     * 重写onCreate方法（创建偏好设置界面）
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置操作界面
        setContentView(R.layout.setting);

        // 获取全局变量对象
        glob = (TbitApplication) getApplicationContext();
        // Stored on the shared application object, so other screens read the same preference file
        // through glob.sp.
        glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);

        backButton = (ImageButton) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mapOn = (ImageButton) findViewById(R.id.mapOn);
        // These listeners use partner buttons such as mapOff that are looked up further down. This
        // works because clicks can only happen after onCreate has assigned every field.
        mapOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // commit() writes synchronously before the buttons swap, so the stored value and
                // the visible button agree from then on.
                glob.sp.edit().putBoolean("mapOn", false).commit();
                mapOn.setVisibility(View.GONE);
                mapOff.setVisibility(View.VISIBLE);
            }
        });

        mapOff = (ImageButton) findViewById(R.id.mapOff);
        mapOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("mapOn", true).commit();
                mapOff.setVisibility(View.GONE);
                mapOn.setVisibility(View.VISIBLE);
            }
        });

        showMyLocationOn = (ImageButton) findViewById(R.id.showMyLocationOn);
        showMyLocationOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("showMyLocation", false).commit();
                showMyLocationOn.setVisibility(View.GONE);
                showMyLocationOff.setVisibility(View.VISIBLE);
            }
        });

        showMyLocationOff = (ImageButton) findViewById(R.id.showMyLocationOff);
        showMyLocationOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("showMyLocation", true).commit();
                showMyLocationOff.setVisibility(View.GONE);
                showMyLocationOn.setVisibility(View.VISIBLE);
            }
        });

        monitorOn = (ImageButton) findViewById(R.id.monitorOn);
        monitorOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("monitorOn", false).commit();
                monitorOn.setVisibility(View.GONE);
                monitorOff.setVisibility(View.VISIBLE);
            }
        });

        monitorOff = (ImageButton) findViewById(R.id.monitorOff);
        monitorOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("monitorOn", true).commit();
                monitorOff.setVisibility(View.GONE);
                monitorOn.setVisibility(View.VISIBLE);
            }
        });

        vectorOn = (ImageButton) findViewById(R.id.vectorOn);
        vectorOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("vectorOn", false).commit();
                vectorOn.setVisibility(View.GONE);
                vectorOff.setVisibility(View.VISIBLE);
            }
        });

        vectorOff = (ImageButton) findViewById(R.id.vectorOff);
        vectorOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("vectorOn", true).commit();
                vectorOff.setVisibility(View.GONE);
                vectorOn.setVisibility(View.VISIBLE);
                // Only turning vector on shows a toast; turning it off is silent.
                Toast.makeText(Setting.this, R.string.set_sureInstallOffLineMap,
                        Toast.LENGTH_SHORT).show();
            }
        });

        messageVoiceOn = (ImageButton) findViewById(R.id.messageVoiceOn);
        messageVoiceOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("messageVoiceOn", false).commit();
                messageVoiceOn.setVisibility(View.GONE);
                messageVoiceOff.setVisibility(View.VISIBLE);
            }
        });

        messageVoiceOff = (ImageButton) findViewById(R.id.messageVoiceOff);
        messageVoiceOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                glob.sp.edit().putBoolean("messageVoiceOn", true).commit();
                messageVoiceOff.setVisibility(View.GONE);
                messageVoiceOn.setVisibility(View.VISIBLE);
            }
        });

        // The second argument is the default for a key never written: map and location display
        // start off, monitoring and message sound start on, and vector starts off. Each block
        // hides one button of its pair and shows the other.
        if (glob.sp.getBoolean("mapOn", false)) {
            mapOff.setVisibility(View.GONE);
            mapOn.setVisibility(View.VISIBLE);
        } else {
            mapOn.setVisibility(View.GONE);
            mapOff.setVisibility(View.VISIBLE);
        }

        if (glob.sp.getBoolean("showMyLocation", false)) {
            showMyLocationOff.setVisibility(View.GONE);
            showMyLocationOn.setVisibility(View.VISIBLE);
        } else {
            showMyLocationOn.setVisibility(View.GONE);
            showMyLocationOff.setVisibility(View.VISIBLE);
        }

        if (glob.sp.getBoolean("monitorOn", true)) {
            monitorOff.setVisibility(View.GONE);
            monitorOn.setVisibility(View.VISIBLE);
        } else {
            monitorOn.setVisibility(View.GONE);
            monitorOff.setVisibility(View.VISIBLE);
        }

        if (glob.sp.getBoolean("vectorOn", false)) {
            vectorOff.setVisibility(View.GONE);
            vectorOn.setVisibility(View.VISIBLE);
        } else {
            vectorOn.setVisibility(View.GONE);
            vectorOff.setVisibility(View.VISIBLE);
        }

        if (glob.sp.getBoolean("messageVoiceOn", true)) {
            messageVoiceOff.setVisibility(View.GONE);
            messageVoiceOn.setVisibility(View.VISIBLE);
        } else {
            messageVoiceOn.setVisibility(View.GONE);
            messageVoiceOff.setVisibility(View.VISIBLE);
        }

        offLineMapButton = (ImageButton) findViewById(R.id.offLineMapButton);
        offLineMapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                // Help receives the value 3 under the "code" extra.
                intent.putExtra("code", 3);
                intent.setClass(Setting.this, Help.class);
                startActivity(intent);
            }
        });

        versionCheckButton = (ImageButton) findViewById(R.id.versionCheckButton);
        versionCheckButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new progress dialog is made for each click and stays up until
                // checkUpdateThread's result reaches handler. Each click also starts its own
                // thread.
                progressDialog = new CustomProgressDialog(Setting.this);
                progressDialog.setMessage(getResources().getString(
                        R.string.set_checkForUpdate)); // 正在检查更新，请稍后！
                progressDialog.show();
                new checkUpdateThread().start(); // 启动自动更新线程
            }
        });

        aboutButton = (ImageButton) findViewById(R.id.aboutButton);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                aboutTbit();
            }
        });

        handler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                // what 0 is the code checkUpdateThread sends. A "result" of true leads to
                // manager.showNoticeDialog; false shows a toast.
                if (msg.what == 0) {
                    progressDialog.dismiss();
                    boolean result = b.getBoolean("result");
                    if (result) {
                        manager.showNoticeDialog();
                    } else {
                        Toast.makeText(Setting.this, R.string.set_isNewestVesion,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }

    /**
     * Shows the about text in a white TextView inside an alert dialog. Linkify.ALL turns web
     * addresses, e-mail addresses, phone numbers and map addresses found in the text into tappable
     * links.
     */
    private void aboutTbit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.set_about);
        TextView about = new TextView(this);
        about.setBackgroundColor(Color.WHITE);
        about.setTextColor(Color.BLACK);
        about.setTextSize(18);
        about.setLineSpacing(0, 1.2f);
        about.setAutoLinkMask(Linkify.ALL);
        about.setPadding(10, 0, 0, 0);
        about.setText(getResources().getString(R.string.about));
        builder.setView(about);
        builder.setPositiveButton(R.string.OK_LABEL, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 重写Activity中的按键响应事件
     * 
     * @param keyCode
     * @param event
     * @return
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back finishes the activity, so repeats from a held key are
        // ignored. Returning false reports every key as not handled by this method.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
        }
        return false;
    }

    /**
     * Runs manager.checkUpdate off the UI thread, then puts the boolean into a Bundle under
     * "result" and sends it to handler with what 0.
     */
    class checkUpdateThread extends Thread {
        public void run() {
            boolean result = manager.checkUpdate();

            Message msg = new Message();
            msg.what = 0;
            Bundle b = new Bundle();
            b.putBoolean("result", result);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
