/*
 * Popup panel, inflated from the map_tip layout, that shows the current car's position details.
 * setContent fills the text rows from the position in the app's car map for glob.carId. moveTip
 * places the panel centred just above a screen point, and showTip switches its visibility.
 * TeamLocation's car overlay calls setContent and moveTip on every draw and showTip on each tap.
 */
package com.norrerix.yd.team;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.norrerix.yd.R;
import com.norrerix.yd.TbitApplication;
import com.norrerix.yd.bean.Car;
import com.norrerix.yd.bean.Constant;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.bean.Team;
import com.norrerix.yd.util.DateUtil;

import java.util.List;
import java.util.Map;

public class TeamMapTip extends AbsoluteLayout{
	/**
	 * The last screen point given to setContent.
	 */
	public Point pt;
	private TbitApplication glob;
	public View mapTip;
	// 描述信息
	public TextView posId;//车牌号
	public TextView posStatus;//车状态
	public TextView posTime;//定位时间
	public TextView posLa;//纬度
	public TextView posLo;//经度
	public TextView posSpeed;//速度
	public TextView posPointed;//定位方式
	

	
	
	
	public TeamMapTip(Context context) {
		super(context);
		glob = (TbitApplication) context.getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mapTip = inflater.inflate(R.layout.map_tip, null);
		addView(mapTip);
		
		// 描述信息
		posId =(TextView)mapTip.findViewById(R.id.pos_id);
		posTime =(TextView)mapTip.findViewById(R.id.pos_time);
		posStatus = (TextView)mapTip.findViewById(R.id.pos_state);
		posPointed =(TextView)mapTip.findViewById(R.id.pos_pointed);
		posSpeed = (TextView)mapTip.findViewById(R.id.pos_speed);
		posLo = (TextView)mapTip.findViewById(R.id.pos_lo);
		posLa = (TextView)mapTip.findViewById(R.id.pos_la);
	}

	public void setContent(Point pt) {
		this.pt = pt;
		Position p = glob.carMap.get(glob.carId).getPos();
		StringBuffer stateString = new StringBuffer();
		// The status code is split on ':' and each part after the first is used as an index into
		// Constant.CAR_STATUS, joined with no separator; e.g. "a:2:5" gives entry 2 followed by
		// entry 5. A code without ':' is shown as is.
		String[] stateArray = p.getScode().split(":");
		if (stateArray.length > 1) {
			for (int i = 1; i < stateArray.length; i++) {
				stateString.append(Constant.CAR_STATUS[Integer.parseInt(stateArray[i])]);
			}
		} else {
			stateString.append(p.getScode());
		}
		// Stays empty if no car matches. The break exits only the inner loop, so the last match
		// across teams wins.
		String carNo = "";
		List<Team> teams = glob.user.getTeamList(); 
		for(int j = 0; j < teams.size(); j++){
			List<Car> cars = teams.get(j).getCars(); 
			for(int k = 0; k < cars.size(); k++){
				if(glob.carId==cars.get(k).getCarID()){
					carNo=cars.get(k).getCarNO();
					break;
				}
			}
		}
		posId.setText(carNo);
		posTime.setText(getResources().getString(R.string.mapTip_posTime) + p.getGpstime());
		posStatus.setText(getResources().getString(R.string.mapTip_posStatus) + stateString.toString());
		// The positioning method is shown as an index into Constant.POINTED.
		posPointed.setText(getResources().getString(R.string.mapTip_posPointed) + Constant.POINTED[p.getPointed()]);
		// A positive stop time replaces the speed row with the stopped duration, leaving out zero
		// units; e.g. 0 d, 2 h, 0 m, 5 s shows only the hour and second parts.
		if (p.getStopTime() > 0) {
			Map<String, Integer> map = DateUtil.getDHMSByTime(p.getStopTime());
			StringBuilder dateTime = new StringBuilder("");
			if (map.get("d") != 0) {
				dateTime.append(map.get("d")).append(getResources().getString(R.string.mapTip_posStopDay));
			}
			if (map.get("h") != 0) {
				dateTime.append(map.get("h")).append(getResources().getString(R.string.mapTip_posStopHour));
			}
			if (map.get("m") != 0) {
				dateTime.append(map.get("m")).append(getResources().getString(R.string.mapTip_posStopMinute));
			}
			if (map.get("s") != 0) {
				dateTime.append(map.get("s")).append(getResources().getString(R.string.mapTip_posStopSecond));
			}
			posSpeed.setText(getResources().getString(R.string.mapTip_posStop) + dateTime);
		} else {
			posSpeed.setText(getResources().getString(R.string.mapTip_posSpeed) + p.getSpeed() + "km/h");
		}
		posLo.setText(getResources().getString(R.string.mapTip_posLo) + String.valueOf(p.getLo()) + "° ");
		posLa.setText(getResources().getString(R.string.mapTip_posLa) + String.valueOf(p.getLa()) + "°");
	}
	
	public void updateTip(Point pt){
		setContent(pt);
		moveTip(pt.x,pt.y);
	}
	public void showTip(boolean bVisible) {
		if(bVisible) {
            mapTip.setVisibility(VISIBLE);
        }
        else {
        	// INVISIBLE hides the panel but keeps its layout space.
        	mapTip.setVisibility(INVISIBLE);
        }
	}
	public boolean isVisiable()
	{
		return mapTip.getVisibility() == VISIBLE;
	}
	public void moveTip(int x,int y) {
		// The measured size from the last layout is used; it is 0 before the panel is first laid
		// out.
		int width = mapTip.getWidth();
		int height = mapTip.getHeight();
		// Centres the panel on x and puts its bottom 10 px above y. Example: x 200, y 300, size
		// 160x100 gives a top-left corner of (118,190).
		x = x - width / 2 - 2;
		y = y - height - 10;
        AbsoluteLayout.LayoutParams tipParam = new AbsoluteLayout.LayoutParams(
              AbsoluteLayout.LayoutParams.WRAP_CONTENT,
              AbsoluteLayout.LayoutParams.WRAP_CONTENT,
              x, y);
        mapTip.setLayoutParams(tipParam);
	}
}
