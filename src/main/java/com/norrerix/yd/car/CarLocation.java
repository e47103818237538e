/*
 * Shows the selected car (glob.curCar) on an AMap map and follows it live. A HandlerThread repeats
 * a poll every 15 seconds: while the car is online it calls C_LastPositionSyn and, when latitude,
 * longitude or GPS time change, builds a new car overlay and sends message 1 to the UI handler,
 * which swaps overlays and adds a trail segment. Tapping the car icon starts AddressThread, whose
 * lookup comes back as message 2 and is shown as a toast. Stored preferences decide whether the
 * phone's location, keep-screen-on, follow mode and vector map are used. onDestroy removes the
 * pending poll and quits the thread.
 */
package com.norrerix.yd.car;

import android.annotation.SuppressLint;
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
import com.norrerix.yd.bean.Position;
import com.norrerix.yd.util.CheckStateUtils;

@SuppressLint("HandlerLeak")
public class CarLocation extends MapActivity {
	private MapView mMapView;
	private MapController mMapController;
	private MyLocationOverlay mLocationOverlay;
	private MyOverlay carOverlay;
	private MyOverlay beforeCarOverlay;
	private ImageButton ImageButtonLayer;
	private ImageButton ImageButtonBack;
	private ImageButton ImageButtoncarMyLocation;
	private ImageButton carLocation;
	private Handler handler;
	private MapTip mapTip;
	/**
	 * Half the icon's pixel size, set on each MyOverlay.draw and used by onTap's hit test; both
	 * are 0 until the first draw.
	 */
	private int midW;
	private int midH;
	private TbitApplication glob;
	/**
	 * When true, every position update recenters the map on the car; the preference defaults to
	 * true.
	 */
	private boolean monitorMode;
	/**
	 * Written on pollThread and read on the UI thread through message 1; beforePoint is the start
	 * of the newest trail segment.
	 */
	private GeoPoint point;
	private GeoPoint beforePoint;
	private Matrix matrix = new Matrix();
	private Paint paintLine = new Paint();
	/**
	 * Last seen fix. Starting at 0.0, 0.0 and null means the first poll always counts as a change,
	 * because equals(null) is false.
	 */
	private double la;
	private double lo;
	private String gpsTime;
	// 判断是否是卫星地图
	private boolean isSatelliteMap = false;
	private Runnable getPositionRunnable = null;
	// The poll waits for the server on this thread, not on the UI thread.
	private HandlerThread pollThread;
	private Handler pollHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mylocation);
		mMapView = (MapView) findViewById(R.id.main_mapView);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setClickable(true);
		mMapView.setDoubleClickZooming(true);
		mMapController = mMapView.getController();
		mMapController.setZoom(15);

		glob = (TbitApplication) getApplicationContext();
		// Must be assigned before any preference read below and before onPause and onResume.
		glob.sp = getSharedPreferences("UserInfo", MODE_PRIVATE);

		paintLine.setAntiAlias(true);
		paintLine.setColor(Color.argb(255, 115, 153, 222));
		paintLine.setStyle(Paint.Style.FILL);
		paintLine.setStrokeWidth(7.0f);

		if (mapTip == null) {
			mapTip = new MapTip(CarLocation.this);
			RelativeLayout.LayoutParams tipParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			addContentView(mapTip, tipParam);
		}

		// 返回
		ImageButtonBack = (ImageButton) findViewById(R.id.ImageButtonBack);

		ImageButtonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CarLocation.this.finish();
			}
		});

		// 切换地图层
		ImageButtonLayer = (ImageButton) findViewById(R.id.ImageButtonLayer);

		ImageButtonLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isSatelliteMap) {
					mMapView.setSatellite(false);
					isSatelliteMap = false;
				} else {
					mMapView.setSatellite(true);
					isSatelliteMap = true;
				}

			}
		});

		// 我的位置
		ImageButtoncarMyLocation = (ImageButton) findViewById(R.id.ImageButtoncarMyLocation);
		ImageButtoncarMyLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLocationOverlay != null
						&& mLocationOverlay.getMyLocation() != null) {
					mMapController
							.animateTo(mLocationOverlay.getMyLocation());
				}
			}
		});

		carLocation = (ImageButton) findViewById(R.id.ImageButtoncarLocation);
		carLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mMapController.animateTo(point);
			}
		});

		// 移动到车辆当前的位置
		point = new GeoPoint(
				(int) (glob.curCar.getPos().getLat() * 1E6),
				(int) (glob.curCar.getPos().getLng() * 1E6));
		mMapController.setCenter(point);
		carOverlay = new MyOverlay(point);
		mMapView.getOverlays().add(carOverlay);

		// Created in onCreate, so it runs on the UI thread; what 1 is a position update, 2 an
		// address result and 3 the phone's first location fix.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				if (msg.what == 1) {
					// The car overlay built for the previous fix is removed, but each HistoryLine
					// stays, so the trail grows with every update.
					mMapView.getOverlays().remove(beforeCarOverlay);
					mMapView.getOverlays().add(
							new HistoryLine(beforePoint, point));
					// Adding the car overlay after the segment keeps the icon drawn above the
					// line.
					mMapView.getOverlays().add(carOverlay);
					if (monitorMode) {
						mMapController.animateTo(point);
					}
				} else if (msg.what == 2) {
					String addressName = b.getString("addressName");
					if (addressName != null) {
						Toast.makeText(CarLocation.this, addressName,
								Toast.LENGTH_LONG).show();
					}
				} else if (msg.what == 3) {// 移动到手机当前的位置
					mMapController.animateTo(mLocationOverlay
							.getMyLocation());
				}
			}
		};

		// 我的位置
		if (glob.sp.getBoolean("showMyLocation", false)) {
			// GPS未开启时提示
			if (!CheckStateUtils.isGpsEnabled(CarLocation.this)) {
				Toast.makeText(CarLocation.this, R.string.GPSTip,
						Toast.LENGTH_LONG).show();
			}
			ImageButtoncarMyLocation.setVisibility(View.VISIBLE);
			mLocationOverlay = new MyLocationOverlay(this, mMapView);
			mMapView.getOverlays().add(mLocationOverlay);
			// The first-fix callback only sends a message, so animateTo runs on the handler's
			// thread.
			mLocationOverlay.runOnFirstFix(new Runnable() {
				public void run() {
					// 移动到手机当前的位置
					handler.sendMessage(Message.obtain(handler, 3));
				}
			});
		}

		if (glob.sp.getBoolean("mapOn", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		monitorMode = glob.sp.getBoolean("monitorOn", true);// 智能监控模式
		if (glob.sp.getBoolean("vectorOn", false)) {
			mMapView.setVectorMap(true);
		}

		getPositionRunnable = new Runnable() {
			@Override
			public void run() {
				// The online flag is not refreshed here; when the car is offline nothing is
				// fetched and the loop only reschedules itself.
				if (glob.curCar.isOnline()) {
					glob.tbitPt.C_LastPositionSyn();
					Position p = glob.curCar.getPos();
					// Any change in latitude, longitude or GPS time triggers a redraw; an
					// identical repeat fix does not.
					if (la != p.getLat() || lo != p.getLng()
							|| !p.getGpstime().equals(gpsTime)) {
						la = p.getLat();
						lo = p.getLng();
						gpsTime = p.getGpstime();
						beforePoint = point;
						point = new GeoPoint((int) (la * 1E6),
								(int) (lo * 1E6));
						// The outgoing overlay is kept so the UI handler can remove exactly that
						// one.
						beforeCarOverlay = carOverlay;
						carOverlay = new MyOverlay(point);
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					}
				}
				// Posts itself again on pollThread every 15 s; onDestroy removes it to stop the
				// loop.
				pollHandler.postDelayed(this, 15000);
			}
		};

		pollThread = new HandlerThread("position");
		pollThread.start();
		pollHandler = new Handler(pollThread.getLooper());
		// The first poll runs at once; later ones follow 15 seconds after each run ends.
		pollHandler.post(getPositionRunnable);

	}

	/**
	 * Looks up the address of curCar's stored position, which is the last polled fix rather than
	 * the tapped spot, and sends it as message 2 under the key addressName; a null address shows
	 * no toast.
	 */
	class AddressThread extends Thread {
		@Override
		public void run() {
			// 根据经纬度获取地址信息
			Position p = glob.curCar.getPos();
			String address = glob.tbitPt.getAddress(String.valueOf(p.getLo()),
					String.valueOf(p.getLa()));
			Message msg = new Message();
			msg.what = 2;
			Bundle b = new Bundle();
			b.putString("addressName", address);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press finishes the activity, and every key event is reported as
		// handled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return true;
	}

	/** 记录历史轨迹--画图 */
	class HistoryLine extends Overlay {
		/**
		 * Both ends are projected again on every draw, so the segment follows panning and zooming.
		 */
		private GeoPoint start;
		private GeoPoint end;

		public HistoryLine(GeoPoint start, GeoPoint end) {
			this.start = start;
			this.end = end;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Point startPoint = mMapView.getProjection()
					.toPixels(start, null);
			Point endPoint = mMapView.getProjection().toPixels(end, null);
			// A radius-3 dot marks the start of each segment, so successive fixes show as dots
			// joined by lines.
			canvas.drawCircle(startPoint.x, startPoint.y, 3, paintLine);
			canvas.drawLine(endPoint.x, endPoint.y, startPoint.x,
					startPoint.y, paintLine);
			super.draw(canvas, mapView, shadow);
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			return super.onTap(point, mapView);
		}
	}

	/** 绘制图标及点名提示框 */
	public class MyOverlay extends Overlay {
		/**
		 * The icon stays at this point, but its image and label come from glob.curCar at draw
		 * time, not at creation.
		 */
		private GeoPoint geoPoint;

		public MyOverlay(GeoPoint geoPoint) {
			this.geoPoint = geoPoint;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			Projection projection = mapView.getProjection();
			Point point = projection.toPixels(geoPoint, null);
			matrix.setRotate(0);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.car_2);
			// The icon shows car_2 when offline, car_0 when online with speed above 0, and car_1
			// when online and stopped.
			if (glob.curCar.isOnline()) {
				if (glob.curCar.getSpeed() > 0) {
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.car_0);
				} else {
					bmp = BitmapFactory.decodeResource(getResources(),
							R.drawable.car_1);
				}
			}
			// matrix is reset to a 0° rotation before this call, so the copy keeps the decoded
			// image's orientation.
			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
					bmp.getHeight(), matrix, true);
			midW = bmp.getWidth() / 2;
			midH = bmp.getHeight() / 2;
			// Subtracting half the size centers the icon on the projected point.
			canvas.drawBitmap(bmp, point.x - midW, point.y - midH, null);
			// The tip is repositioned to the icon on every redraw, so it moves with the map.
			mapTip.setContent(point);
			mapTip.moveTip(point.x, point.y);
			Paint paintText = new Paint();
			paintText.setAntiAlias(true);
			paintText.setTextSize(16);
			paintText.setStyle(Paint.Style.STROKE);
			paintText.setColor(Color.RED);
			String carNo = glob.curCar.getCarNO();
			int textWidth = (int) paintText.measureText(carNo);
			int textHeight = (int) paintText.getTextSize();
			Rect rect = new Rect();
			// The label box starts 2 px right of the icon's edge and is vertically centered on the
			// point.
			rect.left = point.x + midW + 2;
			rect.top = point.y - textHeight / 2;
			rect.right = rect.left + textWidth + 1;
			rect.bottom = rect.top + textHeight + 1;
			canvas.drawText(carNo, rect.left + 1, rect.bottom - 2, paintText);
			paintText.setColor(Color.BLACK);
			canvas.drawRect(new Rect(rect.left, rect.top - 1, rect.right + 2,
					rect.bottom + 1), paintText);
		}

		@Override
		public boolean onTap(GeoPoint tapPoint, MapView mapView) {
			Projection projection = mapView.getProjection();
			Point point = projection.toPixels(geoPoint, null);
			Point point1 = projection.toPixels(new GeoPoint(
					tapPoint.getLatitudeE6(), tapPoint.getLongitudeE6()), null);
			// A tap hits when it lies within half the icon size plus 5 px on both axes: for a
			// 40×40 icon, within 25 px of the center.
			if ((Math.abs(point1.x - point.x) <= midW + 5)
					&& (Math.abs(point1.y - point.y) <= midH + 5)) {
				new AddressThread().start();
				mapTip.showTip(true);
			} else {
				mapTip.showTip(false);
			}
			return super.onTap(tapPoint, mapView);
		}

	}

	@Override
	protected void onPause() {
		// 暂停时取消GPS定位
		if (glob.sp.getBoolean("showMyLocation", false)) {
			// mLocationOverlay exists only when this preference was true in onCreate.
			mLocationOverlay.disableMyLocation();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// 恢复时重新开始GPS定位
		if (glob.sp.getBoolean("showMyLocation", false)) {
			mLocationOverlay.enableMyLocation();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Removing the pending poll first and then quitting the looper means a postDelayed from a
		// run already in progress is dropped, so the loop stops.
		pollHandler.removeCallbacks(getPositionRunnable);
		pollThread.quit();
		super.onDestroy();
	}

}
