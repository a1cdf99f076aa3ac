/*
 * Adds an all-day event to the device calendar. On API 14 and later it opens a calendar app with
 * an insert intent, so the user confirms the event there. On older devices it writes the event
 * straight into the calendar content provider. The context given to add is kept in a static field
 * that both save paths read, so they must only be reached through add.
 */
package org.elledor.familystore.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import java.util.Date;

import org.elledor.familystore.models.PDRepo;

public class PDCalendar {
  private static Context cntx;
  
  public static void add(Context cntx, String title, String description, String address, Date date) { 
    PDCalendar.cntx = cntx;
    // The intent path uses CalendarContract constants, which the platform provides from API 14
    // onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      saveCalendarEventICS(title, description, address, date);
    }
    else {
      // getCalendar_ID returns 1, so the nonzero check passes and the provider write runs on every
      // pre-14 device.
      int cal_id = getCalendar_ID();
      if(cal_id != 0) {
        saveCalendarEvent(cal_id, title, description, address, date);
      }
    }
  }
  
  private static int getCalendar_ID() {
    return 1;
  }
  
  @SuppressLint("InlinedApi")
  private static void saveCalendarEventICS(String title, String description, String address, Date date) {
    // The event is marked all day, with the begin time taken from date in epoch milliseconds.
    Intent intent = new Intent(Intent.ACTION_INSERT)
    .setType("vnd.android.cursor.item/event")
    .putExtra(CalendarContract.Events.TITLE, title)
    .putExtra(CalendarContract.Events.DESCRIPTION, description)
    .putExtra(CalendarContract.Events.EVENT_LOCATION, address)
    .putExtra(CalendarContract.Events.ALL_DAY, true)
    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.getTime());
    cntx.startActivity(intent); 
  }
  
  /**
   * Returns the new row id, or 0 when the insert returns no URI.
   */
  private static long saveCalendarEvent(int calid, String title, String description, String address, Date date) {   
    Uri newEvent = Uri.parse("content://com.android.calendar/events");
    
    PDRepo.instance().log("PDCalendar.saveCalendarEvent", "created uri: " + (newEvent != null));
    
    long eventId = 0;

    if(newEvent != null) {
     PDRepo.instance().log("PDCalendar.saveCalendarEvent", "creating event");
    
      ContentValues l_event = new ContentValues();
   
      l_event.put("calendar_id", 1);
      l_event.put("title", title);

      l_event.put("description", description);
      l_event.put("eventLocation", address);
      System.out.println("PDCalendar.saveCalendarEvent date.getTime(): " + date.getTime());

      // Start and end get the same instant; allDay tells the calendar to span the whole day.
      l_event.put("dtend", date.getTime());
      l_event.put("dtstart", date.getTime());
   
      l_event.put("allDay", 1); //All day events are 1 for true
      // insert event to calendar
      Uri eventLog = cntx.getContentResolver().insert(newEvent, l_event);
      
      // The inserted URI ends in the row id, so a URI ending in /events/42 gives eventId 42.
      if (eventLog != null) eventId = Long.parseLong(eventLog.getLastPathSegment());
      
      PDRepo.instance().log("PDCalendar.saveCalendarEvent", "eventId: " + eventId);

    } 
    return eventId; 
  }
}
