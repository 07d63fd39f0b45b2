/*
 * Manages a read-only SQLite database that ships as a zip archive in the app assets.
 * createDataBase compares the version stored in the installed file with the database_version
 * string resource. When the file is missing, unreadable or a different version, or when a copy is
 * forced, it unzips the asset into the database folder. The query methods each open the database
 * through getReadableDatabase, map rows into VehicleStop, RouteData or DepartureTimeData objects,
 * and close it again. getAllRoutes also fills routeData with route short names, so getRouteData()
 * returns entries only after that call.
 */
package com.obmetia.utapro;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DataBaseHelper extends SQLiteOpenHelper {
	/**
	 * Used to reach the assets, the version string resource and deleteDatabase.
	 */
	private final Context myContext;

	// Full path of the application database file.
	private static String DB_PATH = "";
	private static String DB_NAME = "utadata";
	private static final String TABLE_LABELS = "routes";
	/**
	 * Short names kept in the same order as the labels returned by getAllRoutes, so index i in one
	 * matches index i in the other.
	 */
	private List<String> routeData = new ArrayList<String>(); 
	
	/**
	 * Set only by openDataBase and released in close; the query methods open their own handles
	 * instead.
	 */
	private SQLiteDatabase myDataBase;



	/**
	 * Constructor Takes and keeps a reference of the passed context in order to
	 * access to the application assets and resources.
	 * 
	 * @param context
	 */
	public DataBaseHelper(Context context) {

		// onCreate and onUpgrade are empty, so the helper never builds or migrates a schema; the
		// tables come only from the copied file.
		super(context, DB_NAME, null, 1);
		this.myContext = context;
		// This gives the full path of the file, ending in the database name. copyDataBase cuts the
		// name off to get the folder.
		this.DB_PATH = context.getDatabasePath(DB_NAME).toString();
	}

	/**
	 * Copies the bundled database into place when it is missing, outdated
	 * or when "forced" is passed.
	 * */
	public void createDataBase(String forcecreate) throws IOException {

		boolean dbExist = checkDataBase();

		// forcecreate must not be null, because equals is called on it; only the exact text
		// "forced" makes an existing, current file be copied again.
		if (dbExist && !forcecreate.equals("forced")) {
			// do nothing - database already exist
		} else {

			copyDataBase();
		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists with the expected version, false otherwise
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			// Opening a missing or unreadable file throws SQLiteException, which the catch below
			// turns into a false result.
			checkDB = SQLiteDatabase.openDatabase(DB_PATH, null,
					SQLiteDatabase.OPEN_READONLY);
			
			// The shipped file records its data version in its android_metadata table, beside the
			// locale.
			String query = "SELECT version FROM android_metadata";  
			  
			Cursor cursor = checkDB.rawQuery(query, null);  
			cursor.moveToFirst(); 
			
			String theVersion = cursor.getString(0).toString();
			
			Resources resources = myContext.getResources();
			String theIntVersion;
	
			try {
					theIntVersion = resources.getString(R.string.database_version);
			} catch (Resources.NotFoundException e) {
					// A missing resource propagates to the caller of createDataBase instead of
					// being treated as a missing database.
					throw e;
			}
			
			if (cursor != null) 
			{
					cursor.close();
			}	
			
			// Both strings must be integers or NumberFormatException propagates. For example, a
			// stored "3" against a resource "4" nulls checkDB, so the method returns false and a
			// copy follows. Equal values keep checkDB set, and it is closed below.
			if (Integer.parseInt(theVersion) != Integer.parseInt(theIntVersion)) {
			       checkDB.close();
			       checkDB = null;
			}
			

			

		} catch (SQLiteException e) {

			// database doesn't exist yet or can't be read.
			if (checkDB != null) {
				checkDB.close();
				checkDB = null;
			}

		}

		if (checkDB != null) {

			checkDB.close();

		}

		// True only when the file opened and its version matched.
		return checkDB != null ? true : false;
	}

	/**
	 * Unzips the database from the local assets-folder into the system
	 * database folder, from where it can be accessed and handled.
	 * */
	
	private void copyDataBase() throws IOException {
		 FileOutputStream fout = null;
		 ZipInputStream zin = null;
		 try {
			 //Open your local db as the input stream
			 InputStream myInput = myContext.getAssets().open("utadata.mp3");
			 // The whole asset is read into memory first, and the archive is then read from that
			 // byte array.
			 int size = myInput.available();
			 byte[] buffer = new byte[size];
			 myInput.read(buffer);
			 myInput.close();
			 
		     // A chunk buffer of 200 KB for writing each entry out.
		     byte[] buffer2 = new byte[1024*200]; // write buffer
		   
		     zin = new ZipInputStream(new ByteArrayInputStream(buffer));
	
		       int c;
		       // For example, a path of ".../databases/utadata" becomes ".../databases/".
		       String thePath = DB_PATH.substring(0,DB_PATH.lastIndexOf(File.separator)) + File.separator;
		
				   while (true) {
				       ZipEntry ze;
				       ze = zin.getNextEntry();
				       if (ze == null)
				           break;
		          
				       // Each archive entry is written under its own name in the database folder,
				       // so the entry must carry the database name for checkDataBase and the
				       // queries to find it.
				       fout = new FileOutputStream(thePath + ze.getName());
				       c = zin.read(buffer2);
				       
				       // read returns -1 at the end of the entry, which ends this loop.
				       while (c > 0) {
				           fout.write(buffer2, 0, c);
				           c = zin.read(buffer2);
				       }
		                fout.flush();
				        fout.close();
		       }
				zin.close();
		
		 
			} catch (IOException e) {
			     myContext.deleteDatabase(DB_NAME); // a partly written database must not be opened later
			     throw e;
			} catch (Exception e) {
			     // Other failures get the same cleanup and are wrapped, so callers only handle
			     // IOException.
			     myContext.deleteDatabase(DB_NAME);
			     throw new IOException(e);
			} finally {
				if (fout != null) fout.close();
				if (zin != null) zin.close();
			}
			 
	 
		 }	 

	/**
	 * Opens into myDataBase only; the query methods below do not use this handle.
	 */
	public void openDataBase() throws SQLException {

		// Open the database; DB_PATH already ends with the database name
		myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null,
				SQLiteDatabase.OPEN_READONLY);

	}

	@Override
	public synchronized void close() {

		// Releases both the handle from openDataBase and any handle the parent class holds.
		if (myDataBase != null)
			myDataBase.close();

		super.close();

	}

	/**
	 * The schema arrives by copying the file, so nothing is created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Query the db and return a user managable object list
	 */
 public List<VehicleStop> getStopData(String theRoute) {
     List<VehicleStop> stopPoints = new ArrayList<VehicleStop>();
     // Column 5 repeats s._id under the alias stop_id, so setStopId receives the row id.
     String selectQuery = "SELECT  s._id,"
                                      + "    s.stop_name,"
                                      + "    s.stop_desc,"
                                      + "    s.stop_lat,"
                                      + "    s.stop_lon,"
                                      + " s._id stop_id"
                      + " FROM stop_list s where s.route_short_name=?";
     
     // Each query method opens and then closes its own database handle, so no cursor or handle
     // outlives a call.
     SQLiteDatabase db = this.getReadableDatabase();
     Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(theRoute) });
     // looping through all rows and adding to list
     if (cursor.moveToFirst()) {
         do {
             VehicleStop stopData = new VehicleStop();
             stopData.setTitle(cursor.getString(1));
             stopData.setDesc(cursor.getString(2));
             stopData.setLatitude(cursor.getFloat(3));
             stopData.setLongitude(cursor.getFloat(4));
             stopData.setStopId(cursor.getString(5));            
            
             // adding to route list
             stopPoints.add(stopData);
         } while (cursor.moveToNext());
     }

     cursor.close();
     db.close();
     // return route list
     return stopPoints;
 }
 
 public List<RouteData> getRouteData(String theRoute) {
     List<RouteData> routePoints = new ArrayList<RouteData>();
     // seq serves only the ORDER BY; the points come back in sequence order, so a line drawn
     // through them follows the route.
     String selectQuery = "SELECT s.route_pt_seq seq," 
                                      + " s.route_pt_lat," 
                                      + " s.route_pt_lon" 
                                      + " from route_shapes s"
                                      + " WHERE s.route_short_name=?"
                                      + " ORDER BY seq";     
     SQLiteDatabase db = this.getReadableDatabase();
     Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(theRoute) });
     // looping through all rows and adding to list
     if (cursor.moveToFirst()) {
         do {
             RouteData routeData = new RouteData();
             // Columns 1 and 2 hold the coordinates; column 0 is the sequence.
             routeData.setLatitude(cursor.getFloat(1));
             routeData.setLongitude(cursor.getFloat(2));
             routePoints.add(routeData);
         } while (cursor.moveToNext());
     }

     cursor.close();
     db.close();
     // return route list
     return routePoints;
 }
 
 public List<DepartureTimeData> getDepartureTimeData(String theRoute, String theStop, String theDate) {
     List<DepartureTimeData> departureTimeData = new ArrayList<DepartureTimeData>();
     String selectQuery = "SELECT"
			        	+ " t.direction_id,"
			        	+ " t.trip_headsign," 
			        	+ " substr('0'||st.departure_time,-8) thetime"         
		        		+ " FROM sane_calendar c, trips t, stop_times st, routes r, stops s"
		        		+ " WHERE st.stop_id = '"+theStop+"' AND st.stop_id = s.stop_id AND"
		        		+ " r.route_short_name='"+theRoute+"' AND r.route_id = t.route_id AND "
		        		+ " c.day_of_week =  strftime('%w',date('now','localtime')) AND"
		        		+ " c.service_id = t.service_id AND st.trip_id = t.trip_id "
		        		+ " order by direction_id,thetime "; 		
     
     // Finds a service that runs on the weekday of the requested date for this route, leaving out
     // services removed on that date (exception_type '2').
     String service_query = "SELECT ce.service_id FROM calendar_exp ce WHERE ce.day_of_week = strftime('%w',date(?))"
	 						+ " AND ce.route_short_name=? AND ce.service_id NOT IN (select service_id from calendar_dates where date = ? and exception_type='2')";
     String[] selectArgs;
     
		 SQLiteDatabase db = this.getReadableDatabase();
		 // theDate must be eight digits in year, month, day order; shorter input throws. It is
		 // rebuilt with dashes for SQLite date(), while calendar_dates is matched against the raw
		 // string.
		 Cursor cursor = db.rawQuery(service_query, new String[] {
				 theDate.substring(0,4)+"-"+theDate.substring(4,6)+"-"+theDate.substring(6,8),
				 String.valueOf(theRoute), theDate });
	 
		 // Only the first matching service id is used.
		 if (cursor.moveToFirst()) {
			 String theServiceId = cursor.getString(0);
			 cursor.close();
			 selectQuery = "SELECT"
					+ " t.direction_id,"
					+ " t.trip_headsign,"
					+ " substr('0'||st.departure_time,-8) thetime"            
	        		+ " FROM trips t, stop_times st, routes r, stops s"
	        		+ " WHERE st.stop_id = ? AND st.stop_id = s.stop_id AND r.route_short_name=? AND"
	        		+ " r.route_id = t.route_id  AND ? = t.service_id AND"
	        		+ " st.trip_id = t.trip_id  order by direction_id,thetime ";
			 selectArgs = new String[] { String.valueOf(theStop), String.valueOf(theRoute),
					 String.valueOf(theServiceId) };
		 } else {
			 cursor.close();
			 // With no regular service that weekday, this uses services added for that exact date
			 // (exception_type '1') on this route.
			 selectQuery = "SELECT t.direction_id,"
			                + " t.trip_headsign,"
			                + " substr('0'||st.departure_time,-8) thetime"            
			                + " FROM trips t, stop_times st, routes r, stops s"
			                + " WHERE  st.stop_id = s.stop_id and s.stop_id=? AND r.route_short_name=? AND"
			                + " r.route_id = t.route_id  AND  t.service_id IN (select distinct"
			                + " cd.service_id FROM calendar_dates cd, trips t, routes r where"
			                + " cd.service_id = t.service_id AND  t.route_id = r.route_id and"
			                + " r.route_short_name=? and cd.date=? AND cd.exception_type='1') AND"
			                + " st.trip_id = t.trip_id  order by direction_id,thetime ";
			 // The route is bound twice, once for the outer query and once for the subquery.
			 selectArgs = new String[] { String.valueOf(theStop), String.valueOf(theRoute),
					 String.valueOf(theRoute), theDate };
		 }
     
     	// The lookup cursor was already closed in both branches, so reusing the variable leaks
     	// nothing.
     	cursor = db.rawQuery(selectQuery, selectArgs);    
    
     // looping through all rows and adding to list
     if (cursor.moveToFirst()) {
         do {
        	 DepartureTimeData departureData = new DepartureTimeData();
        	 departureData.setDirection(cursor.getString(0));
        	 departureData.setTheTime(cursor.getString(2));
        	 departureData.setHeadsign(cursor.getString(1));
        	 // The rows do not include the route, so it is copied from the argument.
        	 departureData.setRoute(theRoute); 
        	             
             // adding to array list
             departureTimeData.add(departureData);
         } while (cursor.moveToNext());
     }

     cursor.close();
     db.close();
     // return array list
     return departureTimeData;
 }
 
 /**
  * Query the db and return a list of route names; the matching short
  * names are collected in routeData
  */
public List<String> getAllRoutes() {
     List<String> labels = new ArrayList<String>();
     // For example, a long name "Main St" with short name "5" gives the label "Main St (5) ",
     // sorted by that label.
     String selectQuery = "SELECT  route_short_name AS _id,"
			                 + " route_long_name || ' (' || route_short_name || ') ' AS route_name"
			                 + " FROM routes"
			                 + " ORDER BY route_name";
     
     SQLiteDatabase db = this.getReadableDatabase();
     Cursor cursor = db.rawQuery(selectQuery, null);

     // looping through all rows and adding to arraylist
     if (cursor.moveToFirst()) {
         do {
             labels.add(cursor.getString(1));
             // Each call appends again, so calling getAllRoutes twice repeats every short name.
             this.routeData.add(cursor.getString(0));
         } while (cursor.moveToNext());
     }

     cursor.close();
     db.close();

     return labels;
 }

/**
 * @return the routeData
 */
public List<String> getRouteData() {
	// Returns the field itself, so callers see later appends.
	return routeData;
}
}
