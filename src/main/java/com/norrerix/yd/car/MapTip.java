/*
 * Pop-up tip drawn over a map for the current car, showing number, GPS time, status, direction,
 * speed or stop duration, and longitude and latitude. All values are read from glob.curCar each
 * time setContent runs. updateTip refills the text and then positions the tip above a pixel point,
 * and showTip toggles it without removing it from the layout.
 */
package com.norrerix.yd.car;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.norrerix.yd.R;
import com.norrerix.yd.TbitApplication;
import com.norrerix.yd.bean.Constant;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.util.DateUtil;

import java.util.Map;

public class MapTip extends AbsoluteLayout {
	public Point pt;
	public View mapTip;
	public TextView posId;
	public TextView posTime;
	public TextView posStatus;
	public TextView posPointed;
	public TextView posSpeed;
	public TextView posLo;
	public TextView posLa;
	private TbitApplication glob;

	public MapTip(Context context) {
		super(context);
		glob = (TbitApplication) context.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mapTip = inflater.inflate(R.layout.map_tip, null);
		addView(mapTip);
		posId = (TextView) mapTip.findViewById(R.id.pos_id);
		posTime = (TextView) mapTip.findViewById(R.id.pos_time);
		posStatus = (TextView) mapTip.findViewById(R.id.pos_state);
		posPointed = (TextView) mapTip.findViewById(R.id.pos_pointed);
		posSpeed = (TextView) mapTip.findViewById(R.id.pos_speed);
		posLo = (TextView) mapTip.findViewById(R.id.pos_lo);
		posLa = (TextView) mapTip.findViewById(R.id.pos_la);
	}

	/**
	 * The status code is split on colons; when there are several parts, each part after the first
	 * is an index into CAR_STATUS and their texts are joined, so "x:1:3" gives CAR_STATUS[1]
	 * followed by CAR_STATUS[3]. A non-numeric part makes parseInt throw NumberFormatException.
	 */
	public void setContent(Point pt) {
		this.pt = pt;
		Position p = glob.curCar.getPos();
		StringBuffer stateString = new StringBuffer();
		String state[] = p.getScode().split(":");
		if (state.length > 1) {
			for (int i = 1; i < state.length; i++) {
				stateString
						.append(Constant.CAR_STATUS[Integer.parseInt(state[i])]);
			}
		} else {
			stateString.append(p.getScode());
		}
		posId.setText(glob.curCar.getCarNO());
		posTime.setText(getResources().getString(R.string.mapTip_posTime)
				+ p.getGpstime());
		posStatus.setText(getResources().getString(R.string.mapTip_posStatus)
				+ stateString.toString());
		posPointed.setText(getResources().getString(
				R.string.mapTip_posPointed)
				+ Constant.POINTED[p.getPointed()]);
		// A positive stop time replaces the speed line with a duration in which zero components
		// are left out; for d=0, h=1, m=5, s=0 it reads 1 plus the hour label, then 5 plus the
		// minute label.
		if (p.getStopTime() > 0) {
			Map<String, Integer> map = DateUtil.getDHMSByTime(p
					.getStopTime());
			StringBuilder dateTime = new StringBuilder("");
			if (map.get("d") != 0) {
				dateTime.append(map.get("d"))
						.append(getResources().getString(R.string.mapTip_posStopDay));
			}
			if (map.get("h") != 0) {
				dateTime.append(map.get("h"))
						.append(getResources().getString(R.string.mapTip_posStopHour));
			}
			if (map.get("m") != 0) {
				dateTime.append(map.get("m"))
						.append(getResources().getString(R.string.mapTip_posStopMinute));
			}
			if (map.get("s") != 0) {
				dateTime.append(map.get("s"))
						.append(getResources().getString(R.string.mapTip_posStopSecond));
			}
			posSpeed.setText(getResources().getString(R.string.mapTip_posStop) + dateTime);
		} else {
			posSpeed.setText(getResources().getString(R.string.mapTip_posSpeed)
					+ glob.curCar.getSpeed() + "km/h");
		}
		posLo.setText(getResources().getString(R.string.mapTip_posLo)
				+ String.valueOf(p.getLo()) + "° ");
		posLa.setText(getResources().getString(R.string.mapTip_posLa)
				+ String.valueOf(p.getLa()) + "°");
	}

	/***
	 * 重新设置车辆信息与位置信息。
	 */
	public void updateTip(Point pt) {
		setContent(pt);

		// moveTip uses the tip's measured size, which is 0 before the first layout pass.
		moveTip(pt.x, pt.y);
	}

	public void showTip(boolean bVisible) {
		if (bVisible) {
			mapTip.setVisibility(View.VISIBLE);

		} else {
			mapTip.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Only VISIBLE counts, so a tip hidden by showTip(false), which sets INVISIBLE, returns false.
	 */
	public boolean isVisiable() {

		return mapTip.getVisibility() == View.VISIBLE;

	}

	/***
	 * 移动信息提示条到指定的像素位置
	 */
	public void moveTip(int x, int y) {
		int width = mapTip.getWidth();
		int height = mapTip.getHeight();
		// Example: x=200, y=300, width 120, height 80 gives left 140 and top 210, so the tip's
		// bottom edge sits 10 px above the point.
		int realX = x - width / 2;
		AbsoluteLayout.LayoutParams tipParam = new AbsoluteLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, realX,
				y - height - 10);// 提示条位于目标点上方，居中对齐
		mapTip.setLayoutParams(tipParam);

	}
}
