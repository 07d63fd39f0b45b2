/*
 * Shows a day's departure times for one stop and route in two columns, split by direction, and
 * lets the user pick another day. The stop and route come from the launching Intent. Each call to
 * populateSchedule queries DataBaseHelper for the chosen yyyyMMdd date, rebuilds both columns as
 * HTML and records that date in storedDate. onCreate loads today before wiring the button, so the
 * date picker always reopens on the day last shown.
 */
package com.obmetia.utapro;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ScheduleActivity extends Activity {
	private DataBaseHelper myDBHelper = null;
	private Intent myIntent = null;
	/**
	 * Last date passed to populateSchedule, in yyyyMMdd form; it is empty only before the first
	 * call.
	 */
	private String storedDate = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		myIntent = getIntent();
		
	    // Today as yyyyMMdd, the same key shape that populateSchedule expects and that the picker
	    // callback builds.
	    SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

	    String theDate = df.format(new Date());
		
		populateSchedule(theDate);
		ImageButton btn = (ImageButton) findViewById(R.id.pickDate);
		
		final OnDateSetListener odsl = new OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year,
                    int monthOfYear, int dayOfMonth) {
				// Rebuilds the key from the picker's zero-based month: for example, month 0 and
				// day 5 give "0105" after the four-digit year.
				populateSchedule(String.format("%04d", year)+String.format("%02d", monthOfYear+1)+String.format("%02d", dayOfMonth));
            
			}
        };
        
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                DatePickerDialog datePickDiag;
                // Before any date is stored the picker starts on the current day; onCreate always
                // stores one first, so the else branch is the usual path.
                if (storedDate.equals("")) {
                	 datePickDiag = new DatePickerDialog(
                		ScheduleActivity.this,odsl,
                		cal.get(Calendar.YEAR),
                		cal.get(Calendar.MONTH),
                		cal.get(Calendar.DAY_OF_MONTH));
                } else {
                	// Splits yyyyMMdd back into year, month and day; the month is reduced by one
                	// because DatePickerDialog counts months from zero.
                	datePickDiag = new DatePickerDialog(
                		ScheduleActivity.this,odsl,
                		Integer.parseInt(storedDate.substring(0, 4)),
                		Integer.parseInt(storedDate.substring(4, 6))-1,
                		Integer.parseInt(storedDate.substring(6, 8)));
                }
                datePickDiag.show();
            }
        });
 
	}
	
	/**
	 * Fills both columns for theDate, which must be at least eight characters in yyyyMMdd form or
	 * the substring calls throw; a new DataBaseHelper is created on each call.
	 */
	protected void populateSchedule(String theDate) {
		myDBHelper = new DataBaseHelper(this);
		Boolean isThisToday = true;
		storedDate = theDate;
		
		TextView note = (TextView)findViewById(R.id.tbl_txt1);
		TextView note2 = (TextView)findViewById(R.id.tbl_txt2);
		TextView datetxt = (TextView)findViewById(R.id.datetxt);
		
	    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	    String rightNowString = sdf.format(new Date());
	    // Reorders yyyyMMdd into MM/dd/yyyy so it can be compared as text with today's date
	    // formatted the same way.
	    String shownDate = theDate.substring(4, 6)+"/"+theDate.substring(6, 8)+"/"+theDate.substring(0, 4);
	    
	    datetxt.setText("Schedule for "+shownDate);
	    
	    // Only today's schedule gets a highlighted next departure; on other days every entry stays
	    // small.
	    if (!rightNowString.equals(shownDate)) {
	    	datetxt.setText(datetxt.getText()+"\n(THIS IS NOT TODAY'S SCHEDULE)");
	    	isThisToday = false;
	    }
	    
	    note.setText("Column1");
	    note2.setText("Column2");
	    
		// Route and stop stay fixed for the activity's life; only the date changes between calls.
		String theStop = myIntent.getStringExtra("theStop");
		String displayedRoute = myIntent.getStringExtra("displayedRoute");
		List<DepartureTimeData> theData1 = new ArrayList<DepartureTimeData>();
 		List<DepartureTimeData> theData2 = new ArrayList<DepartureTimeData>();
		List<DepartureTimeData> theData = myDBHelper.getDepartureTimeData(displayedRoute, theStop, theDate);
		Boolean hasNote = false;
		Boolean hasNote2 = false;
		
		// An empty result still shows the first column, so the NO SERVICE line added below is
		// visible.
		if ( theData.size()==0 ) {
			hasNote = true;
		}
		
		Date rightNow = new Date();
		
		Boolean currentRide = false;
		Boolean currentRide2 = false;
		Integer currentStopTime1 = -1;
		Integer currentStopTime2 = -1;
		// HTML strings later passed through Html.fromHtml, so <br/> breaks lines and <small>
		// shrinks entries.
		String box1 = "Coming:<br/>";
		String box2= "Going:<br/>";
		SimpleDateFormat tdf = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat ndf = new SimpleDateFormat("h:mm a");
		for (int i = 0; i < theData.size();i++) {
			// Each HH:mm:ss time is placed on today's calendar, so the comparison with now uses
			// only the time of day, whatever date is shown.
			Calendar c = new GregorianCalendar();
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(theData.get(i).getTheTime().substring(0, 2)));
			c.set(Calendar.MINUTE, Integer.parseInt(theData.get(i).getTheTime().substring(3, 5)));
			c.set(Calendar.SECOND, Integer.parseInt(theData.get(i).getTheTime().substring(6, 8)));
			Date d1 = c.getTime();
			// Direction "0" goes to the first (Coming) column and every other value goes to the
			// second (Going).
			if ( theData.get(i).getDirection().equals("0") ) {
				hasNote = true;
				theData1.add(theData.get(i));
				// Holds only for times later than now; the first such row per direction, in query
				// order, is kept as the next departure, and an index of -1 means none is
				// highlighted.
				if ( !d1.before(rightNow) && d1.after(rightNow) ) {
					if (!currentRide) { 
						currentRide = true;
						currentStopTime1 = theData1.size()-1;
					}
				}
			} else {
				hasNote2 = true;
				theData2.add(theData.get(i));
				if ( !d1.before(rightNow) && d1.after(rightNow) ) {
					if (!currentRide2) { 
						currentRide2 = true;
						currentStopTime2 = theData2.size()-1;
					}
				}
			}
		}
		if ( theData.size()==0 ) {
			box1 += "NO SERVICE\n";
		}
		if ( hasNote ) {
			for (int i = 0; i < theData1.size();i++) {
				String reformatDate = "";
				Date newDate;
				try {
					// For example, 14:05:00 is shown as 2:05 PM; if parsing fails the time is left
					// empty and the headsign still appears.
					newDate = tdf.parse(theData1.get(i).getTheTime());
					reformatDate = ndf.format(newDate);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				
				if ( i==currentStopTime1 && isThisToday) {
					box1 += reformatDate+" "+theData1.get(i).getHeadsign()+"<br/>";
				} else {
					box1 += "<small>"+reformatDate+" "+theData1.get(i).getHeadsign()+"</small><br/>";
				}
			}
			// Raw markup is set here and later replaced by the rendered version.
			note.setText(box1);
		}
		
		if ( hasNote2 ) {
			for (int i = 0; i < theData2.size();i++) {
				String reformatDate = "";
				Date newDate;
				try {
					newDate = tdf.parse(theData2.get(i).getTheTime());
					reformatDate = ndf.format(newDate);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (java.text.ParseException e) {
					e.printStackTrace();
				}
				
				if ( i==currentStopTime2 && isThisToday) {
					box2 += reformatDate+" "+theData2.get(i).getHeadsign()+"<br/>";
				} else {
					box2 += "<small>"+reformatDate+" "+theData2.get(i).getHeadsign()+"</small><br/>";
				}
			}
			note2.setText(box2);
		}
	    // Both columns start hidden with zero weight; each column with entries is then shown with
	    // weight 1, so a lone column fills the row and two columns share it equally.
	    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
	    TableRow.LayoutParams layoutParams2= new TableRow.LayoutParams();
	    layoutParams.weight = 0;
	    layoutParams2.weight = 0;
	    
	    findViewById(R.id.tbl_txt1).setLayoutParams(layoutParams);
	    findViewById(R.id.tbl_txt2).setLayoutParams(layoutParams2);
	    findViewById(R.id.tbl_txt1).setVisibility(View.GONE);
	    findViewById(R.id.tbl_txt2).setVisibility(View.GONE);
		if ( hasNote ) {
			note.setText(Html.fromHtml(box1));
		    layoutParams.weight = 1;
		    findViewById(R.id.tbl_txt1).setLayoutParams(layoutParams);
		    findViewById(R.id.tbl_txt1).setVisibility(View.VISIBLE);
		}
		if ( hasNote2 ) {
			note2.setText(Html.fromHtml(box2));
		    layoutParams2.weight = 1;
		    findViewById(R.id.tbl_txt2).setLayoutParams(layoutParams2);
		    findViewById(R.id.tbl_txt2).setVisibility(View.VISIBLE);
		}
	}

}
