/*
 * Plays back a recorded track on an AMap map, using the Position array held in the shared
 * application object. On open it draws the whole route as one green segment overlay per pair of
 * points, adds start and end markers and fits the view. Pressing play clears the map. A Runnable
 * posted through the handler then redraws the route one segment per tick, with an arrow at the
 * newest point and the camera following it. The play index is shared by the buttons, the handler
 * and the arrow overlay. Tapping a marker looks up its address on a worker thread, and the handler
 * shows it as a toast.
 */
package com.norrerix.yd;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.norrerix.yd.bean.Position;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class History extends MapActivity{
	private MapView mMapView;               //地图
	private MapController mMapController;
	private TbitApplication glob;	 
	private ImageButton ImageButtonBack;
	private ImageButton ImageButtonLayer;
	/**
	 * Map coordinates in the same order as the shared history array, so index i here and
	 * glob.history[i] describe the same fix.
	 */
	private List<GeoPoint> geoPoints = new ArrayList<GeoPoint>();
    private boolean isSatelliteMap = false; 
    private ImageButton ImageButtonHistoryPlay;
    private ImageButton ImageButtonHistoryStop;
    private ImageButton HistoryFitViewImageButton;
    private SeekBar playRate;
    private Handler handler;
    private Paint paintLine = new Paint();
    private Runnable historyPlay = null;
    /**
     * Delay in milliseconds between playback steps; the seek bar overwrites it.
     */
    private int rate = 1000;
    /**
     * Playback position: the segment ending at this point is drawn next. It runs from 1 to
     * geoPoints.size() - 1 and stays at the last value when playback ends. A value of 1 or the
     * last value makes the next play start over from the beginning.
     */
    private int index = 1;
    /**
     * One matrix reused by every arrow; each draw calls setRotate, which replaces the previous
     * rotation rather than adding to it.
     */
    private Matrix matrix = new Matrix(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
	    mMapView = (MapView)this.findViewById(R.id.main_mapView);       
	    mMapView.setBuiltInZoomControls(true);
	    mMapController = mMapView.getController();
	    glob =(TbitApplication) this.getApplicationContext();
	    paintLine.setColor(Color.GREEN);
	    paintLine.setStyle(Style.FILL);
	    paintLine.setStrokeWidth(10f);
	    
	    for(Position p : glob.history){
	    	// GeoPoint takes integer microdegrees, so a latitude of 31.25 becomes 31250000; the
	    	// cast drops digits beyond the sixth decimal.
	    	geoPoints.add(new GeoPoint((int)(p.getLat() * 1e6),(int)(p.getLng() * 1e6)));
	    }
	    
	    ImageButtonBack = (ImageButton)this.findViewById(R.id.ImageButtonBack);
	    ImageButtonBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				History.this.finish();
			}});		
	    
	    ImageButtonLayer = (ImageButton)this.findViewById(R.id.ImageButtonLayer);
	    ImageButtonLayer.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				if(isSatelliteMap){
					mMapView.setSatellite(false);
				}else{
					mMapView.setSatellite(true);
				}
				isSatelliteMap = !isSatelliteMap;				
			}});
		
		ImageButtonHistoryPlay = (ImageButton)this.findViewById(R.id.ImageButtonHistoryPlay);
		ImageButtonHistoryPlay.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ImageButtonHistoryPlay.setVisibility(View.GONE);
				ImageButtonHistoryStop.setVisibility(View.VISIBLE);
				// Playback restarts from the first segment when it has not started or has reached
				// the end; otherwise a stopped run resumes at the current index. Clearing the
				// overlays removes the full route drawn in onCreate, so the track builds up step
				// by step.
				if (index == 1 || index == geoPoints.size() - 1) {
					index = 1;
					mMapView.getOverlays().clear();
					playRate.setVisibility(View.VISIBLE);
				}
				// Each run asks the handler for one step, then reschedules itself after rate
				// milliseconds. Both run on the main thread and the message is handled after run
				// returns, so the check still sees the index of the step just sent. With 5 points,
				// the runs at index 1 to 3 reschedule, and the run at 4 sends the last step and
				// stops.
				historyPlay = new Runnable(){
					public void run() {
						Message msg=new Message();
						msg.what=2;
						handler.sendMessage(msg);
						if(index < geoPoints.size()-1)
							handler.postDelayed(this,rate);
					}	        	
			    };
				handler.post(historyPlay);
			}});
		
		ImageButtonHistoryStop = (ImageButton)this.findViewById(R.id.ImageButtonHistoryStop);
		ImageButtonHistoryStop.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ImageButtonHistoryStop.setVisibility(View.GONE);
				ImageButtonHistoryPlay.setVisibility(View.VISIBLE);
				// Removes only the pending next tick; index keeps its value so play resumes from
				// here.
				handler.removeCallbacks(historyPlay);
			}});
		
		HistoryFitViewImageButton = (ImageButton)this.findViewById(R.id.HistoryFitViewImageButton);
		HistoryFitViewImageButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				List<GeoPoint> fitPoints = geoPoints;
				
				// Mid-playback, only the points drawn so far are fitted: at index 5 that is points
				// 0 to 5, since the subList end is exclusive.
				if (index != 1 && index != geoPoints.size() - 1) {
					fitPoints = geoPoints.subList(0, index + 1);
				}
				
				mMapView.getController().setFitView(fitPoints);
			}});
		
		playRate = (SeekBar)this.findViewById(R.id.playRate);
		playRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// Higher progress gives a shorter delay: progress 2000 sets 1000 ms and progress 0
				// sets 3000 ms. The new value takes effect at the next reschedule.
				rate = Math.abs(arg1 - 3000);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}});
		
		// Full route for the initial view: n points give n - 1 segment overlays.
		for(int i = 1;i < geoPoints.size();i++){
			mMapView.getOverlays().add(new HistoryLine(geoPoints.get(i - 1),geoPoints.get(i)));
		}		
		addStartPoint();
		addEndPoint();
		
		mMapView.getController().setFitView(geoPoints);
		
		// Main-thread handler: what 1 carries an address lookup result, and what 2 performs one
		// playback step.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 1){
					String address = msg.getData().getString("address");
					Toast.makeText(History.this, address, Toast.LENGTH_LONG).show();
				}else if(msg.what == 2){
					// The first step puts the start marker at position 0 of the cleared list. From
					// then on the list holds the start marker, index - 1 segments and the previous
					// arrow, so remove(index) drops that arrow before the new segment is added.
					if (index == 1) {
						addStartPoint();
					}else {
						mMapView.getOverlays().remove(index);
						// Last segment: add the end marker, hide the speed bar and restore the
						// play button, because no further tick is scheduled.
						if (index == geoPoints.size() - 1) {
							addEndPoint();
							playRate.setVisibility(View.GONE);
							        	        	
							ImageButtonHistoryPlay.setVisibility(View.VISIBLE);
			                ImageButtonHistoryStop.setVisibility(View.GONE);
						}
					}					
					
					mMapView.getOverlays().add(new HistoryLine(geoPoints.get(index - 1),geoPoints.get(index)));					
					// No arrow at the last point, where the end marker sits instead.
					if (index < geoPoints.size() - 1) {
						mMapView.getOverlays().add(new Direction(geoPoints.get(index)));
					}
					mMapController.animateTo(geoPoints.get(index));
					
					// index stops at the last point, so the play and fit buttons can recognise
					// finished playback.
					if(index < geoPoints.size()-1)
						index++;
				}
				
			}
		};
		
	  //屏幕常亮
	  if(glob.sp.getBoolean("mapOn", false))
		  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	  if(glob.sp.getBoolean("vectorOn", false)){
		//矢量图
		  mMapView.setVectorMap(true);
	  }
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		  // Back finishes the activity; returning false reports every key as unhandled.
		  if (keyCode == KeyEvent.KEYCODE_BACK  && event.getRepeatCount() == 0){   
              finish();      
		  }
		   return false;   
	}
	
	@Override
	protected void onDestroy() {
		// Stops any pending playback tick before the shared history is released. addStartPoint,
		// addEndPoint and Direction read glob.history and must not run after this.
		handler.removeCallbacks(historyPlay);
		glob.history = null;
		super.onDestroy();
	}
	
	public void addStartPoint() {
		List<OverlayItem> points = new ArrayList<OverlayItem>();	    
	    // The title stores the values from getLa and getLo as "la;lo" text; MarkItem.onTap splits
	    // it on ';' to start the address lookup.
	    points.add(new OverlayItem(geoPoints.get(0),glob.history[0].getLa()+";"+glob.history[0].getLo(),null));	    
	    mMapView.getOverlays().add(new MarkItem(getResources().getDrawable(R.drawable.start), points));
	}
	
	public void addEndPoint() {
		List<OverlayItem> points = new ArrayList<OverlayItem>();	    
	    points.add(new OverlayItem(geoPoints.get(geoPoints.size()-1),glob.history[glob.history.length - 1].getLa()+";"+glob.history[glob.history.length - 1].getLo(),null));	    
	    mMapView.getOverlays().add(new MarkItem(getResources().getDrawable(R.drawable.end), points));
	}
	
	/**
	 * Marker overlay for a fixed list of items; the drawable is anchored with its bottom centre on
	 * the point.
	 */
	class MarkItem extends ItemizedOverlay<OverlayItem>{
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();
		public MarkItem(Drawable marker,List<OverlayItem> GeoList) {
			super(boundCenterBottom(marker));
			this.GeoList = GeoList;		
			// populate reads size and createItem, so the list must be assigned before this call.
			populate();
		}
		
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {		
			return super.onTap(p, mapView);
		}
		
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return GeoList.get(i);
		}

		@Override
		public int size() {
			return GeoList.size();
		}
		
		 @Override
	    protected boolean onTap(int arg0) {
			 OverlayItem o = GeoList.get(arg0);
		     setFocus(o);
		     
		     // Element 0 is la and element 1 is lo, as written by addStartPoint and addEndPoint.
		     String[] spoint = o.getTitle().split(";");
		     
			// The lookup runs on its own thread so the tap returns at once; the address comes back
			// through the handler as a toast.
			new AddressThread(Double.valueOf(spoint[0]),Double.valueOf(spoint[1])).start();
			return true;
		}		
	}
	
	class AddressThread extends Thread{
		
		private double la,lo;
		
		public AddressThread(double la,double lo){
			this.la = la;
			this.lo = lo;
		}
		
		public void run() {
			Message msg=new Message();
			msg.what=1;
			Bundle b = new Bundle();
			// getAddress is given lo first and la second, both as decimal strings.
			b.putString("address", glob.tbitPt.getAddress(String.valueOf(lo),String.valueOf(la)));
			msg.setData(b);
			// Hands the address to the main-thread handler, which shows the toast.
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * One route segment between two fixed points.
	 */
	class HistoryLine extends Overlay{

		private GeoPoint start,end;
		public HistoryLine(GeoPoint start,GeoPoint end) {
			this.start = start;
			this.end = end;
		}
		
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			return super.onTap(p, mapView);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Points are reprojected on every draw, so the segment follows panning and zooming.
			Point startPoint = mMapView.getProjection().toPixels(start, null);
			Point endPoint = mMapView.getProjection().toPixels(end, null);	
			
			// A dot of radius 3 px marks each segment's start, then the line is drawn to the end
			// point.
			canvas.drawCircle(startPoint.x, startPoint.y, 3, paintLine);
			canvas.drawLine(endPoint.x, endPoint.y, startPoint.x, startPoint.y, paintLine);
			super.draw(canvas, mapView, shadow);
		}
		
	}
	
	/**
	 * Heading arrow drawn at the current playback point.
	 */
	class Direction extends Overlay{

		private GeoPoint geoPoint;
		// The heading at this arrow's own point, taken before the playback index moves on.
		private int heading = glob.history[index].getDirection();
		
		public Direction(GeoPoint geoPoint) {
			this.geoPoint = geoPoint;
		}
		
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			return super.onTap(p, mapView);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Point point = mMapView.getProjection().toPixels(geoPoint, null);	
            
			// The bitmap is decoded and rotated on every draw. Rotating through createBitmap
			// enlarges it to the rotated bounds, so the offsets below use the rotated size to keep
			// its centre on the point.
			Bitmap direction = BitmapFactory.decodeResource(getResources(),R.drawable.history_direction);
			
			matrix.setRotate(heading);		
			direction = Bitmap.createBitmap(direction, 0, 0, direction.getWidth(),direction.getHeight(), matrix, true);
	        
	        int midW = direction.getWidth()/2;
			int midH = direction.getHeight()/2;
		
			canvas.drawBitmap(direction, point.x - midW, point.y - midH, null);
			super.draw(canvas, mapView, shadow);
		}
	}	
}
