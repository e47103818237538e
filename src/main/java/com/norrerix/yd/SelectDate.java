/*
 * Collects a day and a start and end time of day for a track history query, sends it through the
 * shared protocol object, and opens the History screen on success. Every click on the five views
 * goes to one listener type, which posts a Message to dateHandler. The handler opens the matching
 * picker dialog, and the picker callbacks write formatted text back into the EditTexts through
 * setDate and setTime. Pressing query first installs a history listener on glob.tbitPt, then
 * checkTime validates the fields and sends the request. The listener's result comes back as
 * MSG_QUERY, which either moves on to History or shows a toast, and then dismisses the progress
 * dialog.
 */
package com.norrerix.yd;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.norrerix.yd.bean.Car;
import com.norrerix.yd.widgets.CustomProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint({"HandlerLeak", "SimpleDateFormat"})
public class SelectDate extends Activity {
	/*********************************** 操作界面组件对象 *******************************************/
	// 操作界面组件对象
	private ImageView query;
	private ImageView cancel;
	private EditText date;
	private EditText startTime;
	private EditText endTime;
	// Created anew for each request sent by checkTime, and dismissed when the MSG_QUERY result is
	// handled.
	private CustomProgressDialog progressDialog = null;
	private TbitApplication glob;

	// 自定义事件
	private final int DATE_DIALOG_D = 0;
	private final int DATE_DIALOG_ST = 1;
	private final int DATE_DIALOG_ET = 2;

	// Message.what codes handled by dateHandler. They reuse the values 0 to 2 of the dialog ids
	// but are a separate set, mapped one to one onto those ids in the handler.
	private final int MSG_DATE = 0;
	private final int MSG_STARTTIME = 1;
	private final int MSG_ENDTIME = 2;
	private final int MSG_QUERY = 3;

	// Created in onCreate on the UI thread, so its messages are handled on that thread whatever
	// thread sends them, including the history callback.
	private Handler dateHandler;

	// 监听事件与方法实现对象
	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// 将用户选择的日期显示到界面上
			setDate(year, monthOfYear, dayOfMonth);

		}
	};

	// Passes type 0 to setTime, so it fills the start field; endTimeListener below passes type 1
	// for the end field.
	private TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// 将用户选择的开始时间显示到界面上
			setTime(0, hourOfDay, minute);
		}
	};

	private TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// 将用户选择的结束时间显示到界面上
			setTime(1, hourOfDay, minute);
		}
	};

	/**
	 * 重写onCreate方法（创建历史轨迹查询选择日期）
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 设置操作界面
		setContentView(R.layout.date);

		glob = (TbitApplication) getApplicationContext();

		// 初始化用户界面对象
		date = (EditText) super.findViewById(R.id.date);
		startTime = (EditText) super.findViewById(R.id.startTime);
		endTime = (EditText) super.findViewById(R.id.endTime);

		// 给查询按钮添加点击事件
		query = (ImageView) super.findViewById(R.id.query);
		query.setOnClickListener(new DateButtonOnClickListener());

		// 给返回按钮添加点击事件
		cancel = (ImageView) super.findViewById(R.id.cancel);
		cancel.setOnClickListener(new DateButtonOnClickListener());

		// 给日期、开始时间、结束时间添加点击事件
		date.setOnClickListener(new DateButtonOnClickListener());

		startTime.setOnClickListener(new DateButtonOnClickListener());

		endTime.setOnClickListener(new DateButtonOnClickListener());

		// The defaults cover the whole current day: today's date, from 00:00:00 to 23:59:59.
		Calendar c = Calendar.getInstance();
		this.setDate(c.get(Calendar.YEAR), // 获取年份
				c.get(Calendar.MONTH), // 获取月份
				c.get(Calendar.DAY_OF_MONTH) // 获取日期
		);

		this.setTime(0, 0, 0); // 设置默认开始时间
		this.setTime(1, 23, 59); // 设置默认结束时间

		dateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle tBundle = msg.getData(); // 取出
				switch (msg.what) {
				case MSG_DATE: // 由用户交互触发的事件
					SelectDate.this.showDialog(DATE_DIALOG_D);
					break;
				case MSG_STARTTIME:
					SelectDate.this.showDialog(DATE_DIALOG_ST);
					break;
				case MSG_ENDTIME:
					SelectDate.this.showDialog(DATE_DIALOG_ET);
					break;
				case MSG_QUERY:
					// A Result of 1 means the history request succeeded; any other value takes the
					// failure branch.
					int iResult = tBundle.getInt("Result"); // 取出回传参数
					// On success the history listener is cleared, so later results no longer post
					// to this finishing activity, and History replaces this screen.
					if (iResult == 1) {
						// 重置处理监听
						glob.tbitPt.setHistoryListener(null);
						Intent intent = new Intent(SelectDate.this,
								History.class);
						startActivity(intent);
						finish();
					} else {
						// 请求历史轨迹失败
						Toast.makeText(SelectDate.this,
								R.string.carMain_noHistory, Toast.LENGTH_LONG)
								.show();
					}
					// Runs for both outcomes and assumes checkTime created progressDialog before
					// the request that produced this result.
					progressDialog.dismiss();
					break;
				}
			}
		};
	}

	/**
	 * 设置所选日期
	 * 
	 * @param year
	 * @param month
	 * @param day
	 */
	private void setDate(int year, int month, int day) {
		// month is zero-based, as in Calendar and DatePicker, so 1 is added. Month and day are
		// zero-padded: month 0 and day 7 give "-01-07", which matches the yyyy-MM-dd pattern
		// parsed in checkTime.
		String date1 = new StringBuilder().append(year).append("-")
				.append((month + 1) < 10 ? "0" + (month + 1) : (month + 1))
				.append("-").append((day < 10) ? "0" + day : day).toString();
		date.setText(date1);
	}

	/**
	 * 设置所选时间
	 * 
	 * @param type
	 * @param hour
	 * @param min
	 */
	private void setTime(int type, int hour, int min) {
		// Type 0 writes the start field with seconds ":00" and type 1 writes the end field with
		// seconds ":59", so the range includes all of its last minute; any other type changes
		// nothing. Example: hour 9, minute 5 as type 1 gives "09:05:59".
		if (type == 0) {
			startTime.setText(new StringBuilder()
					.append((hour < 10) ? "0" + hour : hour).append(":")
					.append((min < 10) ? "0" + min : min).append(":00")
					.toString());
		} else if (type == 1) {
			endTime.setText(new StringBuilder()
					.append((hour < 10) ? "0" + hour : hour).append(":")
					.append((min < 10) ? "0" + min : min).append(":59")
					.toString());
		}

	}

	// If the fields pass, shows progress and sends the history request with the selected date
	// joined to each time as "yyyy-MM-dd HH:mm:ss". A date after today, or an end time not
	// strictly after the start, shows a toast and sends nothing. A ParseException is only printed.
	private void checkTime() {
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat s1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate = s.format(new Date());
		String st, et;
		try {
			// Both sides are parsed at midnight, so a selected day equal to today passes and only
			// a later day is rejected.
			if (s.parse(date.getText().toString()).getTime() <= s.parse(
					currentDate).getTime()) {
				// Both times are joined to today's date only so they can be compared as instants,
				// so this check looks at time of day alone. The request below uses the selected
				// date instead.
				st = currentDate + " " + startTime.getText().toString();
				et = currentDate + " " + endTime.getText().toString();
				if (s1.parse(et).getTime() > s1.parse(st).getTime()) {
					// 发送请求
					progressDialog = new CustomProgressDialog(this);
					progressDialog.setMessage(getResources().getString(
							R.string.selectDate_sendToServer)); // 正在发送请求数据，请稍后！
					progressDialog.show();
					glob.tbitPt.C_History(date.getText().toString() + " "
							+ startTime.getText().toString(), date.getText()
							.toString()
							+ " " + endTime.getText().toString());
				} else {
					Toast.makeText(this, R.string.selectDate_dateTip1,
							Toast.LENGTH_LONG).show(); // 您输入的起始时间不能大于结束时间！
				}
			} else {
				Toast.makeText(this, R.string.selectDate_dateTip2,
						Toast.LENGTH_LONG).show(); // 您输入的日期大于系统当前日期！
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/** 对话框创建事件 */
	protected Dialog onCreateDialog(int id) {
		// Builds one picker per id for showDialog. The starting values here are fixed at today,
		// 00:00 and 23:59, and they do not follow what the fields currently show.
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_D:
			Calendar c = Calendar.getInstance();
			dialog = new DatePickerDialog(this, dateListener,
					c.get(Calendar.YEAR), // 获取年份
					c.get(Calendar.MONTH), // 获取月份
					c.get(Calendar.DAY_OF_MONTH) // 获取日期
			);
			break;
		case DATE_DIALOG_ST:
			dialog = new TimePickerDialog(SelectDate.this, startTimeListener, 0,
					0, true);
			break;
		case DATE_DIALOG_ET:
			dialog = new TimePickerDialog(SelectDate.this, endTimeListener, 23,
					59, true);
			break;
		}
		return dialog;
	}

	/******************************** 监听及实现类 ********************************************/
	/** 点击事件的实现类 */
	class DateButtonOnClickListener implements View.OnClickListener {
		/** 重写点击事件的响应方法 */
		public void onClick(View v) {
			// Each view has its own instance, but all instances dispatch by comparing v with the
			// stored views. Picker requests go through dateHandler rather than opening dialogs
			// directly.
			Message msg = new Message(); // 创建
			if (date.equals(v)) {
				msg.what = MSG_DATE;
				dateHandler.sendMessage(msg); // 向Handler发送消息
			} else if (startTime.equals(v)) {
				msg.what = MSG_STARTTIME;
				dateHandler.sendMessage(msg); // 向Handler发送消息
			} else if (endTime.equals(v)) {
				msg.what = MSG_ENDTIME;
				dateHandler.sendMessage(msg); // 向Handler发送消息
			} else if (query.equals(v)) {
				// Installed before checkTime sends the request, so it is in place when the reply
				// is reported. It reuses this click's Message, setting MSG_QUERY and a Bundle with
				// the Result value.
				glob.tbitPt.setHistoryListener(new HandleHistory() {
					@Override
					public void historyResult(int Result, Car car) {
						msg.what = MSG_QUERY;
						Bundle tBundle = new Bundle(); // 创建Bundle
						tBundle.putInt("Result", Result);
						msg.setData(tBundle);
						dateHandler.sendMessage(msg); // 向Handler发送消息
					}
				});
				checkTime();
			} else if (cancel.equals(v)) {
				finish();
			}
		}
	}
}
