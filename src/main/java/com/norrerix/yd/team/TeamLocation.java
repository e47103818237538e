/*
 * Shows the car selected by glob.carId on an AMap map and keeps following it. onCreate centres the
 * map on the car's stored position and adds a car overlay. It then starts a background
 * HandlerThread that, every 15 seconds while the car is online, syncs the last position and, if
 * the coordinates changed, builds a new overlay and posts message 1 to the UI-thread handler. The
 * handler swaps the overlays and adds a trail segment. Tapping the car icon shows the TeamMapTip
 * and starts an AddressThread, whose result comes back as message 2 and is shown as a toast. la,
 * lo, direction, point and the overlay fields are written on the poll thread and read on the UI
 * thread.
 */
package com.norrerix.yd.team;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;
import com.norrerix.yd.R;
import com.norrerix.yd.TbitApplication;
import com.norrerix.yd.bean.Car;
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.bean.Team;
import com.norrerix.yd.util.CheckStateUtils;

import java.util.List;

@SuppressLint("HandlerLeak")
public class TeamLocation extends MapActivity {
	/**
	 * Last coordinates seen by the poll. They start at 0.0, so the first online poll counts as a
	 * move unless the car sits exactly at 0,0.
	 */
	private double la, lo;
	/**
	 * One shared rotation read by every MyOverlay draw, so any car overlay is drawn with the
	 * latest heading.
	 */
	private int direction;
	/**
	 * point is the car's current position; beforePoint is the previous one and becomes the start
	 * of the next HistoryLine.
	 */
	private GeoPoint point, beforePoint;
	private Intent intent;
	MapController mMapController;
	MapView mMapView;
	/**
	 * beforeCarOverlay holds the overlay that message 1 removes; carOverlay is the one it adds.
	 */
	private MyOverlay carOverlay, beforeCarOverlay;
	private MyLocationOverlay mLocationOverlay;// 定位图层
	private TeamMapTip mapTip;// 地图弹出框
	private TbitApplication glob;
	private Handler handler;// 定义handler对象
	private ImageButton ImageButtonTeamfindCar;// 车队车辆定位
	private ImageButton ImageButtonTeamCarOption;// 车队车辆管理
	private ImageButton ImageButtoncarMyLocation;// 自身定位
	private ImageButton teamFitViewImageButton;// 全览
	private ImageButton ImageButtonLayer;//地图层
	/**
	 * Set from the rotated bitmap in MyOverlay.draw and reused by onTap for hit testing; both stay
	 * 0 until the first draw.
	 */
	private int midW, midH;// 图标中点
	/**
	 * Overwritten in onCreate from the "monitorOn" preference; when false, new positions are drawn
	 * but the map does not follow them.
	 */
	private boolean monitorMode = true;
	private Matrix matrix = new Matrix();
	private Paint paintLine = new Paint();
	/**
	 * Tracks the layer button's toggle, because the map mode is only ever set from here.
	 */
	private boolean isSatelliteMap=false;

	private Runnable getPositionRunnable=null;
	// The poll waits for the server on this thread, not on the UI thread.
	private HandlerThread pollThread;
	/**
	 * Bound to pollThread's looper, so getPositionRunnable and its reposts all run on that thread.
	 */
	private Handler pollHandler;

	// 车牌号
	private String carNo=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team);
		mMapView = (MapView) findViewById(R.id.team_mapView);
		mMapView.setBuiltInZoomControls(true);// 是否开启缩放控件
		mMapView.setClickable(true);
		mMapView.setDoubleClickZooming(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(15);

		glob = (TbitApplication) getApplicationContext();
		// Replaces the application's shared preferences with "UserInfo"; the showMyLocation,
		// mapOn, monitorOn and vectorOn options below are read from it.
		glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);

		paintLine.setAntiAlias(true);
		paintLine.setColor(Color.argb(255, 115, 153, 222));
		paintLine.setStyle(Paint.Style.FILL);
		paintLine.setStrokeWidth(7.0f);

		if (mapTip == null) {// 地图上的描述窗口
			mapTip = new TeamMapTip(this);
			RelativeLayout.LayoutParams tipParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// The tip layer covers the whole screen so that moveTip can place the popup with
			// absolute pixel coordinates over the map.
			addContentView(mapTip, tipParam);
		}

		ImageButtonTeamfindCar = (ImageButton) findViewById(R.id.ImageButtonTeamfindCar);
		ImageButtonTeamfindCar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ImageButtonLayer=(ImageButton) findViewById(R.id.ImageButtonLayer);
		ImageButtonLayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isSatelliteMap){
					mMapView.setSatellite(false);
					isSatelliteMap=false;
				}else{
					mMapView.setSatellite(true);
					isSatelliteMap=true;
				}
				
			}
		});


		// 车队车辆管理
		ImageButtonTeamCarOption = (ImageButton) findViewById(R.id.ImageButtonTeamCarOption);
		ImageButtonTeamCarOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent();
				intent.setClass(TeamLocation.this, TeamCarOption.class);
				startActivity(intent);
			}
		});

		// 自身定位
		ImageButtoncarMyLocation = (ImageButton) findViewById(R.id.ImageButtoncarMyLocation);
		ImageButtoncarMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mLocationOverlay exists only when showMyLocation is on, and getMyLocation is
				// null before the first fix.
				if (mLocationOverlay != null
						&& mLocationOverlay.getMyLocation() != null) {
					mMapController.animateTo(mLocationOverlay.getMyLocation());
				}
			}
		});

		// 回到车辆位置
		teamFitViewImageButton = (ImageButton) findViewById(R.id.teamFitViewImageButton);
		teamFitViewImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Recentres on the position held in the app's car map, not on the point field.
				Position p = glob.carMap.get(glob.carId).getPos();
				// Converts degrees to microdegrees with truncation, e.g. 30.1234567 becomes
				// 30123456.
				GeoPoint point = new GeoPoint((int) (p.getLat() * 1E6),
						(int) (p.getLng() * 1E6));
				mMapController.animateTo(point);
			}
		});

		// 放置车的覆盖层
		Position p = glob.carMap.get(glob.carId).getPos();
		point = new GeoPoint((int) (p.getLat() * 1E6),
				(int) (p.getLng() * 1E6));
		mMapController.setCenter(point);
		carOverlay = new MyOverlay(point);
		mMapView.getOverlays().add(carOverlay);

		// Created on the UI thread, so every message from the poll thread, AddressThread or the
		// first-fix callback is handled there: 1 moves the car, 2 shows an address, 3 recentres on
		// the user.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				if (msg.what == 1) {// 更新位置
										// 移走之前的位置，添加新位置，这样就可以有一条轨迹的感觉了
					mMapView.getOverlays().remove(beforeCarOverlay);// 移除之前的车位置
					mMapView.getOverlays().add(
							new HistoryLine(beforePoint, point));// 画位置点之间的轨迹线
					mMapView.getOverlays().add(carOverlay);// 添加新的车位置
					if (monitorMode) {
						mMapController.animateTo(point);
					}
				} else if (msg.what == 2) {// 取得地址信息后显示
					String address = b.getString("address");
					if (address != null && address.length() > 0)
						Toast.makeText(TeamLocation.this, address,
								Toast.LENGTH_LONG).show();
				} else if (msg.what == 3) {// 自身定位后回到当前位置
					// Sent only from runOnFirstFix, so mLocationOverlay exists and has a fix here.
					mMapController.animateTo(mLocationOverlay.getMyLocation());
				}
			}
		};

		// 自身定位
		if (glob.sp.getBoolean("showMyLocation", false)) {
			// GPS不可用则提示
			if (!CheckStateUtils.isGpsEnabled(this)) {
				Toast.makeText(this,R.string.GPSTip, Toast.LENGTH_LONG).show();
			}
			ImageButtoncarMyLocation.setVisibility(View.VISIBLE);
			mLocationOverlay = new MyLocationOverlay(this, mMapView);
			mMapView.getOverlays().add(mLocationOverlay);
			mLocationOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					// The callback only posts message 3, which leaves the camera move to
					// handleMessage on the UI thread.
					handler.sendMessage(Message.obtain(handler, 3));
				}
			});
		}

		// 是否亮屏
		if (glob.sp.getBoolean("mapOn", false)) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// 是否自动更新地图
		monitorMode = glob.sp.getBoolean("monitorOn", true);
		if (glob.sp.getBoolean("vectorOn", false)) {
			mMapView.setVectorMap(true);
		}

		getPositionRunnable = new Runnable() {
			@Override
			public void run() {
				// For an offline car the sync is skipped, but the run still reschedules itself
				// below.
				if (glob.carMap.get(glob.carId).isOnline()) {
					// Runs on pollThread; the redraw is passed to the UI thread through handler.
					glob.tbitPt.T_LastPositionSyn();// 同步最后位置
					Position p = glob.carMap.get(glob.carId)
							.getPos();
					// 重新画图
					if (la != p.getLat() || lo != p.getLng()) {
						la = p.getLat();
						lo = p.getLng();
						direction = p.getDirection();
						// The old values are saved before they are replaced, so message 1 receives
						// both the previous point and the previous overlay.
						beforePoint = point;
						point = new GeoPoint((int) (la * 1E6),
								(int) (lo * 1E6));
						// 更新最新位置
						beforeCarOverlay = carOverlay;
						carOverlay = new MyOverlay(point);
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
				// The 15000 ms delay counts from the end of this run, so the time the sync takes
				// is added to each interval.
				pollHandler.postDelayed(this, 15000);
			}
		};
		pollThread = new HandlerThread("position");
		// The thread must be started before getLooper, which is why the handler is created after
		// start.
		pollThread.start();
		pollHandler = new Handler(pollThread.getLooper());
		pollHandler.post(getPositionRunnable);// 开始轮询位置
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		// Always returns false. Only the first back press, with no repeats, closes the screen.
		return false;
	}

	@Override
	protected void onPause() {
		// Uses the same preference that created mLocationOverlay in onCreate, so location updates
		// stop only when that overlay exists.
		if (glob.sp
				.getBoolean("showMyLocation", false)) {
			mLocationOverlay.disableMyLocation();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (glob.sp
				.getBoolean("showMyLocation", false)) {
			mLocationOverlay.enableMyLocation();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The pending repost is removed before the looper quits, so no further poll runs after the
		// screen is destroyed.
		pollHandler.removeCallbacks(getPositionRunnable);
		pollThread.quit();
		super.onDestroy();
	}

	/**
	 * Draws a dot at the previous position and a line from there to the new one; each move adds
	 * one, building up a trail.
	 */
	class HistoryLine extends Overlay {
		private GeoPoint start;
		private GeoPoint end;

		public HistoryLine(GeoPoint point, GeoPoint point2) {
			start = point;
			end = point2;
		}

		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Point p1 = mMapView.getProjection().toPixels(start, null);
			Point p2 = mMapView.getProjection().toPixels(end, null);
			canvas.drawCircle(p1.x, p1.y, 3f, paintLine);
			canvas.drawLine(p2.x, p2.y, p1.x, p1.y, paintLine);
			super.draw(canvas, mapView, shadow);
		}

		public boolean onTap(GeoPoint point, MapView mapView) {
			return super.onTap(point, mapView);
		}
	}

	/**
	 * 车辆图标及车牌号覆盖层
	 */
	public class MyOverlay extends Overlay {
		private GeoPoint geoPoint;

		public MyOverlay(GeoPoint geoPoint) {
			super();
			this.geoPoint = geoPoint;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow); // shadow绘制阴影
			Projection projection = mapView.getProjection();
			Point point = projection.toPixels(geoPoint, null); // 屏幕坐标与地理坐标之间的相互变换
			matrix.setRotate(direction);
			// Icon choice: car_2 when offline, car_0 when online and moving, car_1 when online
			// with speed 0. It is decoded again on every draw.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.car_2);
			if (glob.carMap.get(glob.carId).isOnline()) {
				if (glob.carMap.get(glob.carId).getSpeed() > 0) {
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.car_0);
				} else {
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.car_1);
				}
			}
			// A rotated bitmap is larger than the source, so midW and midH and the tap area grow
			// with the rotation angle.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true);
			midW = bmp.getWidth() / 2;
			midH = bmp.getHeight() / 2;
			canvas.drawBitmap(bmp, point.x - midW, point.y - midH, null);
			// The tip's text and position are refreshed on every draw, whether or not it is
			// visible.
			mapTip.setContent(point);
			mapTip.moveTip(point.x, point.y);

			// 画文本
			Paint paintText = new Paint();
			paintText.setAntiAlias(true);
			paintText.setTextSize(16);
			paintText.setStyle(Paint.Style.STROKE);
			paintText.setColor(Color.RED);
			
			if(carNo==null){
				List<Team> teams = glob.user.getTeamList(); 
				for(int j = 0; j < teams.size(); j++){
					List<Car> cars = teams.get(j).getCars(); 
					for(int k = 0; k < cars.size(); k++){
						if(glob.carId==cars.get(k).getCarID()){
							carNo=cars.get(k).getCarNO();
							// This break leaves only the inner loop, so later teams are still
							// searched and the last match wins.
							break;
						}
					}
				}
			}
			// The label sits 2 px to the right of the icon, centred vertically. Example: point
			// (200,300), midW 20, height 16 gives left 222, top 292, bottom 309 and a text
			// baseline at 307.
			int size = (int) paintText.measureText(carNo);
			int height = (int) paintText.getTextSize();
			Rect rect = new Rect();
			rect.left = point.x + midW + 2;
			rect.top = point.y - height / 2;
			rect.right = rect.left + size + 1;
			rect.bottom = rect.top + height + 1;
			canvas.drawText(carNo, rect.left + 1, rect.bottom - 2, paintText);
			// The frame is drawn in black with the stroke style set above, so it outlines the red
			// text.
			paintText.setColor(Color.BLACK);
			canvas.drawRect(new Rect(rect.left, rect.top - 1, rect.right + 2,
					rect.bottom + 1), paintText);
		}

		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			Projection projection = mapView.getProjection();
			Point pixpoint = projection.toPixels(geoPoint, null);
			Point pointeElement = projection.toPixels(new GeoPoint(
					p.getLatitudeE6(), p.getLongitudeE6()), null);
			// A tap counts as a hit within the icon's half size plus 5 px, e.g. 25 px horizontally
			// when midW is 20.
			if (Math.abs(pointeElement.x - pixpoint.x) <= midW + 5
					&& Math.abs(pointeElement.y - pixpoint.y) <= midH + 5) {
				Position p2 = glob.carMap.get(glob.carId)
						.getPos();
				// The lookup takes longitude first, then latitude.
				new AddressThread(String.valueOf(p2.getLo()), String
						.valueOf(p2.getLa())).start();
				mapTip.showTip(true);
			} else {
				mapTip.showTip(false);
			}
			return super.onTap(p, mapView);
		}
	}

	/**
	 * Runs the blocking address lookup off the UI thread and hands the result to handler as
	 * message 2.
	 */
	class AddressThread extends Thread {

		String lo, la;

		public AddressThread(String lo, String la) {
			this.lo = lo;
			this.la = la;

		}

		public void run() {

			String address = glob.tbitPt.getAddress(lo, la);
			Message msg = new Message();
			msg.what = 2;
			Bundle b = new Bundle();
			b.putString("address", address);
			msg.setData(b);
			handler.sendMessage(msg);

		}
	}
}
