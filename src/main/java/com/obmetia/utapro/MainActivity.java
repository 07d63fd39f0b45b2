package com.obmetia.utapro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MainActivity extends FragmentActivity  {
   
	private List<Vehicle> vehicles = null;
	private List<VehicleStop> stops = null;  //local copy of stops to use at the current time.
	/**
	 * Markers currently drawn for vehicles. drawVehicles adds to this list and clearVehicles
	 * removes and resets it.
	 */
	private List<Marker> vehicleMarkers = null;
	private List<String> routeData = new ArrayList<String>();
	private HashMap<String, List<VehicleStop>> vehicleStops = null;
    private HashMap<String, List<RouteData>> cacheRoutes = null;
    private HashMap<String, List<DepartureTimeData>> cacheDepartureTimes = null;
    private Spinner routespinner = null;    
    private Spinner mapTypeSpinner = null;    
	private String displayedRoute = null;
    private String selectedVehicle = null;
    private int i_displayedRoute = 0; //the integer value (i.e. index) of the route that is displayed.
    private int REFRESHINT = 10; // How often to refresh query data
    private int timerval = 0;
    private int failCount = 0;
    private int MIN_FAIL_THRESHOLD = 2; //After getting this many failures, add a warning about unreliable data.
    private int MAX_FAIL_THRESHOLD = 10; //After gettingg this many failures, add a warning about complete system failure
    private String NO_SERVICE_TODAY = "No Service Today";
    private int successCount = 0;
    private DataBaseHelper myDBHelper = null; //declare DB helper to access clever DB connection mechanism
    private ProgressBar updateBar = null;     //handle to progress bar
    private Long progressStartTime;
    private TextView statusTxt = null; //status line describing the action being performed
    private UIHandler mUIHandler; // Single UI Handler
    private GoogleMap myMap;
    private float theBearing=0;
    /**
     * Set while building a stop's info window and read when that window is clicked.
     */
    String theStop = "";
    private boolean hideChrome = false;
    
    public void saveLocation(){
		LatLng myLatLng = myMap.getCameraPosition().target;
		
		writePreference("savedLat",new Double(myLatLng.latitude).toString());
		writePreference("savedLong",new Double(myLatLng.longitude).toString());
		writePreference("savedZoom",new Float(myMap.getCameraPosition().zoom).toString());
	}
    
    public void writePreference(String thePref, Double theValue){
		SharedPreferences sharedPref = getSharedPreferences("FileName",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor;
		prefEditor = sharedPref.edit();
		prefEditor.putFloat(thePref, theValue.longValue());
		prefEditor.commit();
		
	}
	
	public void writePreference(String thePref, String theValue){
		SharedPreferences sharedPref = getSharedPreferences("FileName",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor;
		prefEditor = sharedPref.edit();
		prefEditor.putString(thePref, theValue);
		prefEditor.commit();
	}

	
	public void writePreference(String thePref, int theValue){
		SharedPreferences sharedPref = getSharedPreferences("FileName",Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor;
		prefEditor = sharedPref.edit();
		prefEditor.putInt(thePref, theValue);
		prefEditor.commit();
	}
	
	
    public void stopMyUIUpdates(){
		if(mUIHandler != null){
			mUIHandler.stopUpdates();
	    }	
	}
    
    // the UTA service's address, a setting whose default is the real service
    String serviceAddress() {
		return getSharedPreferences("FileName",Context.MODE_PRIVATE).getString("serviceAddress", "http://api.rideuta.com");
	}

    // requests the vehicle positions of the given route from the UTA service
    private void getVehicles(String theRouteNumber) {
		statusTxt.setText("Getting UTA Route Data");
		new getXmlData().execute(new String[] { serviceAddress() + "/SIRI/SIRI.svc/VehicleMonitor/ByRoute?route=" + theRouteNumber + "&usertoken=YOUR_USER_TOKEN&onwardCalls=true"  });
	}
    
   // This is called automatically every REFRESH interval to call the XML data and update vehicle positions.
   // This is a singular instance UIHandler so that multiple updaters cannot be created and the update periodicity is preserved.
    public void startMyUIUpdates(){
 		mUIHandler = new UIHandler(new Runnable() {
            public void run() {
				// Fetch only on the first tick or once more than REFRESHINT whole seconds have
				// passed. The integer division means that with 10 the fetch fires once 11000 ms
				// have elapsed. The timestamp is reset right after the request so the next
				// interval starts from the fetch.
				if (progressStartTime == null || ((System.currentTimeMillis() - progressStartTime) / 1000) > REFRESHINT) {
		            updateBar.setVisibility(View.INVISIBLE);
					statusTxt.setText("Drawing Route");
					getVehicles(displayedRoute);   //keep querying vehicles EVERY refresh interval SECONDS
					progressStartTime = System.currentTimeMillis();
				}
				updateBar.setVisibility(View.VISIBLE);
                // Progress is counted in tenths of a second, to match the maximum of REFRESHINT*10
                // set on route selection. Example: 5.3 s elapsed gives 53 of 100.
                updateBar.setProgress((int)((System.currentTimeMillis() - progressStartTime) / 100));
			}
        }, 1000); // Set to update every second
        mUIHandler.startUpdates();  // Fire off the updates...
	}     


	// renders the route line on the map
    protected void drawRoute(){
		statusTxt.setText("Drawing Route");
    	
		PolylineOptions path = new PolylineOptions();
		path.color(Color.RED);
		path.width(5);
		path.geodesic(false);
		
		List<RouteData> theRoute;

		//check to see if the route is in cache, if not, retrieve the route, then put it in cache
		if(this.cacheRoutes.get(this.displayedRoute) == null){
			theRoute = this.myDBHelper.getRouteData(this.displayedRoute);
			this.cacheRoutes.put(this.displayedRoute, theRoute);
		}else{
			theRoute = this.cacheRoutes.get(this.displayedRoute);
		}
		
		// Points are joined in list order, so the route data order defines the line.
		for (int i = 0; i < theRoute.size(); i++) {
			LatLng tempGeoPoint = new LatLng(theRoute.get(i).getLatitude(), theRoute.get(i).getLongitude());
			path.add(tempGeoPoint);
		}
	    
	    myMap.addPolyline(path);
    }

	
    //renders stop markers on the google map, for the current route.
    protected void drawStops(){
		statusTxt.setText("Plotting Stops");
		
		if(this.vehicleStops.get(this.displayedRoute) == null){
			this.stops = this.myDBHelper.getStopData(this.displayedRoute);
			this.vehicleStops.put(this.displayedRoute, this.stops);
		}else{
			this.stops = this.vehicleStops.get(this.displayedRoute);
		}
		

		if(this.stops != null){
			for(int i =0; i < this.stops.size();i++){
				LatLng latLng = new LatLng(this.stops.get(i).getLatitude(), this.stops.get(i).getLongitude());
				// Anchored at bottom centre so the pin tip sits on the stop.
				Marker theMarker = myMap.addMarker(new MarkerOptions()
			     .position(latLng).title(this.stops.get(i).getTitle())
			     .snippet(this.stops.get(i).getDesc())
			     .icon(BitmapDescriptorFactory.fromResource(R.drawable.stoppin))
			     .anchor(0.5f,1.0f));
				
				// The marker id is kept on the stop so the info window can find the stop id of a
				// clicked marker.
				this.stops.get(i).setStopMarkerId(theMarker.getId());
			}
		}
		
    }
    

    protected void drawVehicles(){
		if(this.vehicles != null){
			Bitmap bmMarker;
			for(int i =0; i < vehicles.size();i++){
				LatLng latLng = new LatLng(vehicles.get(i).getLatitude(), vehicles.get(i).getLongitude());
				
				// Below 20 mph is red, 20 up to but not including 40 is blue, 40 and above is
				// white.
				if(vehicles.get(i).getSpeed() < 20){
					bmMarker = Bitmap.createBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.mapmarkerred));
				}else if(vehicles.get(i).getSpeed() < 40){
					bmMarker = Bitmap.createBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.mapmarkerblue));
				}else{
					bmMarker = Bitmap.createBitmap(BitmapFactory.decodeResource(this.getResources(),R.drawable.mapmarkerwhite));
				}

				//set bearing of vehicle marker after we load the bitmap file of predetermined orientation...
		        Bitmap mbmMarker = Bitmap.createBitmap(bmMarker.getWidth(), bmMarker.getHeight(), Bitmap.Config.ARGB_8888);

		        Canvas bmMarkerCanvas = new Canvas(mbmMarker); 
		        //bearing is the bearing relative to the map orientation.  0 degrees corresponds to 12:00 on the map.
		        //bearing from the heading needs a 180 degree shift so that we can adjust accordingly.
		        //shift doesn't work well with rotation because the bitmap is transformed away from the latlng point 
		        bmMarkerCanvas.rotate((vehicles.get(i).getBearing()-180)-myMap.getCameraPosition().bearing ,bmMarker.getWidth()/2,bmMarker.getHeight()/2);  
		        
		        bmMarkerCanvas.drawBitmap(bmMarker, 0,0, null);
		        // Rounds to one decimal. Example: 23.46 becomes 234.6, rounds to 235, giving 23.5.
		        Float floatSpeed = (float) (Math.round(vehicles.get(i).getSpeed()*10)/10.0); //round to 1 decimal point
				
		        // Anchored at the centre, the same point the bitmap was rotated about, so the
		        // marker stays on the vehicle position at any angle.
		        Marker tmpMarker = myMap.addMarker(new MarkerOptions()
		        .anchor(0.5f,0.5f)
		        .position(latLng)
	            .title(vehicles.get(i).getVehicleName())
	            .snippet(floatSpeed + " mph")
	            .icon(BitmapDescriptorFactory.fromBitmap(mbmMarker))
		        );

				//keep track of the marker so that it can be cleared later
				vehicleMarkers.add(tmpMarker);

				//If the vehicle click was activated after receiving parsed data, then we need to activate the marker that was
				//originally clicked.
				if(selectedVehicle != null && vehicles.get(i).getVehicleName().equals(selectedVehicle)){
					tmpMarker.showInfoWindow();
				}
				
			}
		}
	}
    
    //prevent frame-dance.
    public void clearVehicles(){
    	//for every vehicle marker id previously obtained from the vehicle information,
    	//iterate through all the markers and erase them from the map
		if(vehicleMarkers != null){
			for(int i = 0; i < vehicleMarkers.size(); i++){
				vehicleMarkers.get(i).remove();
			}
    	}
    	// drawVehicles only appends to this list, so it must be reset here before each redraw.
    	// Otherwise old markers would be removed again later.
    	vehicleMarkers = new ArrayList<Marker>();
	}
    

    @Override
        public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		SharedPreferences sharedPref = getSharedPreferences("FileName",Context.MODE_PRIVATE);

		if(this.vehicleStops == null){
			this.vehicleStops = new HashMap<String, List<VehicleStop>>();
		}
			
		if(this.cacheRoutes == null){
			this.cacheRoutes = new HashMap<String, List<RouteData>>();
		}
			
		if(this.cacheDepartureTimes == null){
			this.cacheDepartureTimes = new HashMap<String, List<DepartureTimeData>>();
		}        
		
        // This is an index into the route spinner. It must be read before loadSpinnerData, which
        // applies it with setSelection.
        i_displayedRoute = sharedPref.getInt("displayedRoute",0);
        this.selectedVehicle = sharedPref.getString("selectedVehicle","NONE");
        // These keys are written as strings by saveLocation and must stay strings; getString on a
        // value stored as another type throws ClassCastException.
        Float savedLat =  Float.parseFloat(sharedPref.getString("savedLat","0"));
        Float savedLong = Float.parseFloat(sharedPref.getString("savedLong","0"));
        Float savedZoom = Float.parseFloat(sharedPref.getString("savedZoom","10.0"));

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

		//Status text describing action being performed.  Not used heavily
        statusTxt = (TextView) findViewById(R.id.statusText);
        statusTxt.setText("Loading...");

        //attempt to create a UTAPRO database to speed up querying and reliability issues.
        myDBHelper = new DataBaseHelper(this);
        try {
        	// The database must exist before loadSpinnerData queries it. Failure aborts start-up
        	// with an Error.
        	myDBHelper.createDataBase("unforced");	//now the DB will be created
        } catch (IOException e) {throw new Error("Unable to create internal database");}

		
		updateBar =  (ProgressBar)findViewById(R.id.updateBar);
        
        // get handle to spinner used to select the route
        routespinner = (Spinner) findViewById(R.id.routespinner);
		loadSpinnerData();
    
		//initialize the map
		SupportMapFragment mySupportMapFragment =
				(SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		myMap = mySupportMapFragment.getMap();
		myMap.setLocationSource(new CurrentLocationProvider(this)); //GPS and network fixes feed my location
		myMap.setMyLocationEnabled(true); //turn my location on
		myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		//The below marker clicked listener is the hook that fires off a selected vehicle marker info window activation
		//This is called when the user clicks on a vehicle marker, giving the selectedVehicle onClick setting a valid selectedVehicle value
		myMap.setOnMarkerClickListener(
				new GoogleMap.OnMarkerClickListener() {
							@Override
							public boolean onMarkerClick(Marker marker) {
								// Returning false keeps the map's default marker click handling.
								selectedVehicle = marker.getTitle();
								
								writePreference("selectedVehicle",selectedVehicle);
								saveLocation();
								return false;
							}
					});
		
		//redraws the map contents and toggles hideChrome when the map is clicked.
		myMap.setOnMapClickListener(
			new GoogleMap.OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng point) {
					myMap.clear();
					drawRoute();
					drawStops();
					drawVehicles();
					saveLocation();
					if(hideChrome ==true){
						hideChrome = false;
					}else{
						hideChrome = true;
					}
				}
		});
		
		//the following gets called when the camera position changes.
		//used to force the gui to rotate the bearing, to keep up with the camera bearing
		myMap.setOnCameraChangeListener(
				new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					// give bearing to detect is bearing has changed
					float myBearing = myMap.getCameraPosition().bearing;
					//if the bearing are different, we need to rotate the vehicle markers so they stay
					//in the same apparent orientation, even after panning around the screen.
					if(myBearing != theBearing){
						theBearing = myBearing;
						clearVehicles();
						drawVehicles();
					}
					saveLocation();
				}
		});
		

		myMap.setOnInfoWindowClickListener(
			new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Vehicle markers are recognised by the "UTA_" title prefix. Other markers
					// open the schedule with the theStop set when their info window was built.
					if (marker.getTitle().startsWith("UTA_") == true){ //don't do anything for vehicle markers
					}else{
						 Intent theSchedIntent = new Intent(MainActivity.this, ScheduleActivity.class);
						
						theSchedIntent.putExtra("displayedRoute", displayedRoute); 
						theSchedIntent.putExtra("theStop", theStop); 
						MainActivity.this.startActivity(theSchedIntent);
					}
				}
			});
	
		
		//customized infowindow showing the departure times of a stop
		myMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			 
			// Use default InfoWindow frame
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
			 
			@Override
			public View getInfoContents(Marker marker) {
			 	View v;
			 	if(marker.getTitle().startsWith("UTA_")){
			 		// Vehicle markers get null here, which makes the map use its default info
			 		// contents, title and snippet.
			 		v = getInfoWindow(marker);
			 	}else{
			 		 v = getLayoutInflater().inflate(R.layout.infowindow, null);
			 	 
					 TextView note = (TextView) v.findViewById(R.id.tbl_txt1);
					 TextView note2 = (TextView) v.findViewById(R.id.tbl_txt2);
			 	
					 note.setText("Column1");
					 note2.setText("Column2");
			 	
					 stops = vehicleStops.get(displayedRoute);
							 
					 for(int i = 0; i < stops.size(); i++){
						 // Maps the clicked marker back to its stop through the marker id that
						 // drawStops stored. Each redraw of stops overwrites those ids on the
						 // cached stop objects.
						 if(marker.getId().equals(stops.get(i).getStopMarkerId())){
							 theStop = stops.get(i).getStopId();
						 }
					 }
			 	
			 	List<DepartureTimeData> theData;
				List<DepartureTimeData> theData1 = new ArrayList<DepartureTimeData>();
				List<DepartureTimeData> theData2 = new ArrayList<DepartureTimeData>();
		    	
		    	// Get and display todays date.  If there are no rides today, then display the no service message.
		    	// format the date in the 'yyyyMMdd' format.
		    	SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		    	String theDate = df.format(new Date());
		    	
			 	//Cache the departure times requested, unless it isn't needed.  eg. Cache the stops for the most recent route, by stoptimes
				 if(MainActivity.this.cacheDepartureTimes.get(theStop) != null && !MainActivity.this.cacheDepartureTimes.get(theStop).isEmpty()){ 
					DepartureTimeData p = MainActivity.this.cacheDepartureTimes.get(theStop).get(0);
					if(!p.getRoute().equals(MainActivity.this.displayedRoute)){
						theData = myDBHelper.getDepartureTimeData(MainActivity.this.displayedRoute,MainActivity.this.theStop,theDate);
						MainActivity.this.cacheDepartureTimes.put(MainActivity.this.theStop, theData);
					}else{
						theData = MainActivity.this.cacheDepartureTimes.get(MainActivity.this.theStop);
						Log.d("Progress:","Using cached depature data" + MainActivity.this.theStop);
					}
				 }else{
						theData = myDBHelper.getDepartureTimeData(MainActivity.this.displayedRoute,MainActivity.this.theStop,theDate);
						MainActivity.this.cacheDepartureTimes.put(MainActivity.this.theStop, theData);
					 }
			 	
			 	Boolean hasOutbound = false;
			 	Boolean hasInbound = false;
				Date rightNow = new Date();  //Sets this to be the current time.
				
				note.setText(marker.getTitle() + "\n");
				note2.setText(marker.getTitle() + "\n");
				
				String box1 = marker.getTitle() + "<br/>"; //used to populate box 1
				String box2 = marker.getTitle() + "<br/>"; //used to populate box 2
			
				
				Boolean afterFound = false;
				Boolean afterFound2 = false;
				Integer afterTime1 = -1;
				Integer afterTime2 = -1;
				
				for(int i = 0; i < theData.size() ; i++){
					Calendar c = new GregorianCalendar();
					// getTheTime is read by fixed positions as "HH:mm:ss", for example "14:05:30".
					// The date is left at today, so it can be compared with rightNow.
					c.set(Calendar.HOUR_OF_DAY,Integer.parseInt(theData.get(i).getTheTime().substring(0, 2)));
					c.set(Calendar.MINUTE,Integer.parseInt(theData.get(i).getTheTime().substring(3, 5)));
					c.set(Calendar.SECOND,Integer.parseInt(theData.get(i).getTheTime().substring(6, 8)));
					
					Date d1 = c.getTime();

				 	// Direction "0" fills the first column; any other value fills the second.
				 	if(theData.get(i).getDirection().equals("0")){
				 		hasOutbound = true;
				 		theData1.add(theData.get(i));
				 		//check each time to see if it is after the current time.  If it is, then the afterTime count will throw back where we are.
				 	 	if(!(d1.before(rightNow)) && d1.after(rightNow) && afterFound == false){
							afterFound = true;
							afterTime1 = theData1.size()-1;  //afterTime is equal to the current index of the first arrival that is after now.
						}
				 	 	
				 	 }else{
				 		hasInbound = true;
				 		theData2.add(theData.get(i));
				 		if(!(d1.before(rightNow)) && d1.after(rightNow) && afterFound2 == false){
				 			afterFound2 = true;
				 			afterTime2 = theData2.size() - 1;  //-1 since the index is zero based.
				 	 	}
				 	 }
				}
				
				//if there were no afterTimes found, that means that we are past the last ride of the day, and we should
				//display the past few rides...
				if (hasOutbound && (afterTime1 == -1 )){
					// With no later departure, the index is set one past the last entry. The
					// window then shows the final rides and highlights none. Example: size 8 gives
					// rows 6 to 7.
					afterTime1 = theData1.size(); //set to theData1 count so that we avoid index out of bounds problems
				}
				
				if (hasInbound && (afterTime2 == -1 )){
					afterTime2 = theData2.size(); //set to theData2 count so that we avoid index out of bounds problems
				}


				Integer rideWindow1Start;
				Integer rideWindow1Stop;
				Integer rideWindow2Start;
				Integer rideWindow2Stop;
				
				//Display the schedule the selected ride, and the two rides before, and the two rides after the selected ride.
				if(afterTime1-2 <  0){rideWindow1Start = 0;}else{rideWindow1Start = afterTime1-2;}
				if(afterTime1+2 >  theData1.size() - 1){rideWindow1Stop = theData1.size()-1; }else{rideWindow1Stop = afterTime1+2;}
				
				if(afterTime2-2 <  0){rideWindow2Start = 0;}else{rideWindow2Start = afterTime2-2;}
				if(afterTime2+2 >  theData2.size() - 1){rideWindow2Stop = theData2.size()-1; }else{rideWindow2Stop = afterTime2+2;}
					
				// With no data at all, the first column is forced on to show NO_SERVICE_TODAY.
				// Both bounds are then 0 and -1, so the loop below adds no rows.
				if(theData.size() == 0){
					hasOutbound = true;
				}
				
				// update the infowindow!
				if(hasOutbound == true){
					for(int i = rideWindow1Start; i <= rideWindow1Stop; i++){
						String reformatDate = "";
						// Converts 24-hour text to 12-hour. Example: "14:05:30" becomes "2:05 PM".
						// If parsing fails, reformatDate stays empty and only the headsign is
						// shown.
						SimpleDateFormat tdf = new SimpleDateFormat("HH:mm:ss");
						SimpleDateFormat ndf = new SimpleDateFormat("h:mm a");
						Date newDate; 
						try { 
							newDate = tdf.parse(theData1.get(i).getTheTime());
							reformatDate = ndf.format(newDate);
							} catch (ParseException e) { 
								e.printStackTrace(); 
							}catch (java.text.ParseException e) { 
								e.printStackTrace(); 
							}
						
						 // Only the next departure is shown at normal size; the other rows are
						 // wrapped in small tags.
						 if(i != afterTime1){
							 box1 += "<small>" + reformatDate + " " + theData1.get(i).getHeadsign() + "</small>" + "<br/>";
						 }else{
							 box1 += "" + reformatDate + " " + theData1.get(i).getHeadsign() + ""+ "<br/>";
						 }
						 
					 }
					
					if(theData.size() ==0){
						box1 += "" + NO_SERVICE_TODAY + "" + "\n";
					}
					note.setText(box1);
				}
				
				if(hasInbound == true){	
					for(int i = rideWindow2Start; i <= rideWindow2Stop; i++){
						String reformatDate = "";
						SimpleDateFormat tdf = new SimpleDateFormat("HH:mm:ss");
						SimpleDateFormat ndf = new SimpleDateFormat("h:mm a");
						Date newDate; 
						try { 
							newDate = tdf.parse(theData2.get(i).getTheTime());
							reformatDate = ndf.format(newDate);
							} catch (ParseException e) { 
								e.printStackTrace(); 
							}catch (java.text.ParseException e) { 
								e.printStackTrace(); 
							}
						
						 if(i != afterTime2){
							 box2 += "<small>" + reformatDate + " " + theData2.get(i).getHeadsign() + "</small>"+ "<br/>";
						 }else{
							box2 += "" + reformatDate + " " + theData2.get(i).getHeadsign() + ""+ "<br/>";
						 }

					 }
					note2.setText(box2);
				}

				TableRow.LayoutParams Param1 = new TableRow.LayoutParams();
				TableRow.LayoutParams Param2 = new TableRow.LayoutParams();
				Param1.weight = 0;
				Param1.weight = 2;
				
				v.findViewById(R.id.tbl_txt1).setLayoutParams(Param1);
				v.findViewById(R.id.tbl_txt2).setLayoutParams(Param2);
				
				// Both columns are hidden first. Only a column with data is shown with weight 1,
				// so a single column fills the row and two split it evenly.
				v.findViewById(R.id.tbl_txt1).setVisibility(View.GONE);
				v.findViewById(R.id.tbl_txt2).setVisibility(View.GONE);
				

				if(theData.size() ==0){
					hasOutbound = true;
				}
				
				if(hasOutbound == true){
					note.setText(Html.fromHtml(box1));
					
					Param1.weight=1;
					v.findViewById(R.id.tbl_txt1).setLayoutParams(Param1);
					v.findViewById(R.id.tbl_txt1).setVisibility(View.VISIBLE);
				}
				if(hasInbound==true){ 
					note2.setText(Html.fromHtml(box2));

					Param2.weight=1;
					v.findViewById(R.id.tbl_txt2).setLayoutParams(Param2);
					v.findViewById(R.id.tbl_txt2).setVisibility(View.VISIBLE);
				}
			 	
			 	}
				return v;
			 }
		
		});
	
	   // setup the main map type selector spinner
	mapTypeSpinner = (Spinner) findViewById(R.id.spinnermaptype);
	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	            this, R.array.maptypes_array, android.R.layout.simple_spinner_item);
	        // Specify the layout to use when the list of choices appears
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // Apply the adapter to the spinner
	mapTypeSpinner.setAdapter(adapter);
	vehicleMarkers = new ArrayList<Marker>();
	
	//sets the map type after the user makes a selection
	mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    	@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			switch(pos){
				case 0:
					myMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					break;
				case 1:
					myMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					break;
				case 2:
					myMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					break;
				case 3:
					myMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
					break;
				}
			}

        	@Override
        	public void onNothingSelected(AdapterView<?> parent){}
		});

	//Perform action on route selection
     routespinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
   @Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	//once this lands up here, if the handler is non-null, then there is already a handler operating that
    	//will need to be stopped.
		if(mUIHandler != null){
			// Only one refresh loop may run. The old handler is stopped before startMyUIUpdates
			// replaces it.
			mUIHandler.stopUpdates();
	    }

	        //this is global and is how we find the displayed route across various sessions.
	        writePreference("displayedRoute",pos);
	        // routeData must be in the same order as the spinner list, since the spinner position
	        // indexes it directly.
	        displayedRoute = routeData.get(pos);
	        myMap.clear();
	        drawRoute();
	        drawStops();
	        //handle to progress bar
		    updateBar.setMax(REFRESHINT*10); //initialize progress bar
		    timerval = 0;
		    updateBar.setProgress(timerval);
		    
		    getVehicles(displayedRoute);
			startMyUIUpdates();
	}
	// Within this listener, this method shadows the activity's getVehicles.
	private void getVehicles(String theRouteNumber) {
		//The displayed route-switch-point! -- all the action is in this getVehicles function
			statusTxt.setText("Getting UTA Route Data");
		    getXmlData task = new getXmlData();
		    task.execute(new String[] { serviceAddress() + "/SIRI/SIRI.svc/VehicleMonitor/ByRoute?route=" + theRouteNumber + "&usertoken=YOUR_USER_TOKEN&onwardCalls=true"  });

	}
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
    	});         
	
	statusTxt.setText("Welcome!");
	
    LatLng latlng;

    //if there were no figures for saved locations, then go to default salt lake location.
	if(savedLat == 0 || savedLong == 0){
			// get my location.
	    Location location = myMap.getMyLocation();
		// getMyLocation can return null before a fix is available.
		if(location != null){		//in case the default location becomed null
			latlng = new LatLng(location.getLatitude(),location.getLongitude());
		}else{
			latlng = new LatLng(40.86368,-111.84357);
			Log.d("Progress:","Manually setting your location.");
		}
	}else{
		latlng = new LatLng(savedLat,savedLong);
	}
		


	// Bearing 0 matches the initial theBearing, so the first camera change does not rebuild the
	// vehicles for rotation.
	CameraPosition cameraPosition = new CameraPosition.Builder()
	    .target(latlng)      // Sets the center of the map to LatLng
	    .bearing(0)               // Sets the orientation of the camera to north
	    .zoom(savedZoom)                   // Sets the zoom
	    .tilt(45)                   // Sets the tilt of the camera to 45 degrees
	    .build();                   // Creates a CameraPosition from the builder
	myMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
   
    //populate the route selection spinner with data
    private void loadSpinnerData() {
    	DataBaseHelper db = new DataBaseHelper(getApplicationContext());
    	List<String> routespinnerlist = db.getAllRoutes();
    	
    	//get datasource for spinner routes here
    	this.routeData = db.getRouteData();
    	
 
	   // Creating adapter for spinner
	    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(),android.R.layout.simple_spinner_dropdown_item, routespinnerlist);
	   // Drop down layout style - list view with radio button
	    dataAdapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
	   // attaching data adapter to spinner
	    routespinner.setAdapter(dataAdapter);
	    routespinner.setSelection(i_displayedRoute);
  }

	//we need to save these settings as they change over time.
	@Override
	public void onPause()
	{
	    super.onPause();  // Always call the superclass method first
		// Stops the refresh loop while paused. The null check covers pauses before any route has
		// been selected.
		if(mUIHandler != null){
			mUIHandler.stopUpdates();
			saveLocation();
		}
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();  // Always call the superclass method first
		// Updates restart only if a route was already selected; otherwise route selection starts
		// them.
		if(mUIHandler != null){
			mUIHandler.startUpdates();
			saveLocation();
		}
	}
   
    //get the XML data from the Utah Transit Authority service
		final class getXmlData extends AsyncTask<String, Integer, String> {
			private final String route = displayedRoute; // the route this fetch is for
	        protected String doInBackground(String... urls) {
	        	 //Must not run on UI thread, network can be slow causing it to ANR
	        	        String xml = null;
	
	        	        try {
	        	        	HttpParams httpParams = new BasicHttpParams();
	        	        	HttpConnectionParams.setConnectionTimeout(httpParams, 10000);   //10 seconds
	        	        	HttpConnectionParams.setSoTimeout(httpParams, 20000);  //20 seconds
	        	        	DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
	        	            HttpGet httpGet = new HttpGet(urls[0]);
	        	            httpGet.setParams(httpParams);
	        	            HttpResponse httpResponse = httpClient.execute(httpGet);
	        	            HttpEntity httpEntity = httpResponse.getEntity();
	        	            xml = EntityUtils.toString(httpEntity);
	
	        	        } catch (UnsupportedEncodingException e) {
	        	            // Any network failure returns null, which onPostExecute counts as a
	        	            // failure.
	        	            xml = null;
	        	        } catch (ClientProtocolException e) {
	        	            xml = null;
	        	        } catch (IOException e) {
	        	            xml = null;
	        	        }    
	        	        return xml;
	         }
		
	        //redraws the vehicles and updates the service status once the data has been fetched
	         protected void onPostExecute(String result) {
	        	 if(!route.equals(displayedRoute)) return; // another route was picked meanwhile
	        	 if(result != null){
	        		 
	        		 clearVehicles(); //prevent frame-dance by removing the vehicles before placing them
					vehicles = SAXXMLParser.parse(result); // parse data
					drawVehicles(); //draw the vehicles on the map
					statusTxt.setText("");

					// satisfactory result as been delivered
					//work to bring the successcount and failcount within 10 of each other.
					if(successCount < MAX_FAIL_THRESHOLD){
						successCount++;
					}

					if((failCount > 0) && ((successCount + failCount) > 10)){
						failCount--;
					}
				
				} else {				
					// The UTA Data is not available....
					if(failCount < MAX_FAIL_THRESHOLD){
						failCount++;
					}
					
					//if fail or success is greater than 10, then start lowering.
					if((successCount > 0) && ( (successCount + failCount) > 10 )){
						successCount--;
					}
					
					statusTxt.setText("UTA Service Not Available.");
				}
				
				// Red at exactly MAX_FAIL_THRESHOLD, yellow from MIN_FAIL_THRESHOLD upward.
				// Otherwise the banner collapses to height 0.
				if(failCount == MAX_FAIL_THRESHOLD){
					TextView errorTxt = (TextView) findViewById(R.id.errorText);
					errorTxt.setHeight(30);
					errorTxt.setTextColor(Color.parseColor("#ffffff")); //white
					errorTxt.setBackgroundColor(Color.parseColor("#ff0000")); //red
					errorTxt.setText("UTA System is not responding.");
				}else if(failCount >= MIN_FAIL_THRESHOLD ){
					TextView errorTxt = (TextView) findViewById(R.id.errorText);
					errorTxt.setHeight(30);
					errorTxt.setTextColor(Color.parseColor("#000000")); //black				
					errorTxt.setBackgroundColor(Color.parseColor("#ffFF00")); //yellow
					errorTxt.setText("UTA System is currently unreliable. ");
				} else {
					TextView errorTxt = (TextView) findViewById(R.id.errorText);
					errorTxt.setHeight(0);
					errorTxt.setTextColor(Color.parseColor("#000000")); //black
					errorTxt.setText("");
				}
			}
	 }
		
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		
		//case where we select about
		if (item.getItemId() == R.id.action_about){
			Intent myIntent = new Intent(this.getBaseContext(), AboutActivity.class);
			startActivity(myIntent);
			flag = true;
		}else{
			flag = super.onOptionsItemSelected(item); //let the default event handlers at life
		}
		
		return flag;
	}
    
}
