/*
 * Queries the device calendar for event instances that begin no earlier than 30 minutes ago and
 * end no later than 120 minutes from now. It keeps only instances whose owner account matches the
 * signed-in user's email, and turns each one into a CalendarEvent with its attendees. getEvents
 * builds the time window and the selection, then walks the instance cursor in ascending begin
 * order. It hands each row to readEvent, which formats begin and end as ISO strings and calls
 * getAttendees with the event id, a second query on the attendees table. Nothing is cached between
 * calls, and both cursors are closed after reading.
 */
package io.gong.mobileapp.screens.recorder;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Range;

import app.util.AppUtils;

import io.gong.mobileapp.AppModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class CalendarEventReader {

    /**
     * Offsets in minutes from the current time that bound the search window: the lower bound -30
     * is half an hour in the past and the upper bound 120 is two hours ahead.
     */
    private static final Range<Integer> WINDOW_MINUTES = new Range<>(-30, 120);

    /**
     * Returns every attendee row of one event in the order the provider gives them, or an empty
     * list when the cursor is null or has no rows. The query throws SecurityException unless the
     * app holds the calendar read permission, which this annotation only silences in lint. Email
     * and name are kept exactly as stored and either may be null.
     */
    @SuppressLint("MissingPermission")
    private static List<Attendee> getAttendees(Context context, String eventID) {
        final List<Attendee> attendees = new ArrayList<>();
        final String[] attendeeProjection = new String[]{CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_EMAIL, CalendarContract.Attendees.ATTENDEE_NAME};
        // The event id is bound through the selection arguments rather than pasted into the
        // string.
        final String attendeeWhere = "("+ CalendarContract.Attendees.EVENT_ID + " = ?)";
        final String[] attendeeWhereValues = new String[]{eventID};
        final Cursor attendeeCursor = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, attendeeProjection, attendeeWhere, attendeeWhereValues, null);
        if (attendeeCursor != null) {
            // moveToFirst returning false means no rows, so the loop is skipped and only the close
            // below runs.
            if (attendeeCursor.moveToFirst()) {
                attendeeCursor.moveToFirst();
                while (!attendeeCursor.isAfterLast()) {
                    final String email = attendeeCursor.getString(attendeeCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL));
                    final String name = attendeeCursor.getString(attendeeCursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME));
                    final Attendee attendee = new Attendee(email, name);
                    attendees.add(attendee);
                    attendeeCursor.moveToNext();
                }
            }
            attendeeCursor.close();
        }
        return attendees;
    }

    /**
     * Builds one CalendarEvent from the cursor's current row without moving the cursor, so
     * getEvents controls iteration. Because each row triggers its own attendee query, reading N
     * events costs N + 1 provider queries.
     */
    private static CalendarEvent readEvent(Context context, Cursor cursor) {
        final CalendarEvent event = new CalendarEvent();
        event.setId(cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID)));
        event.setTitle(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE)));
        event.setDescription(cursor.getString(cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
        Calendar startTime = Calendar.getInstance();
        // The begin and end columns hold epoch milliseconds. The Calendar only carries that value
        // to the formatter, so the text produced depends on AppUtils.isoDateFormat. parseLong
        // throws NumberFormatException if the column is null or not numeric.
        startTime.setTimeInMillis(Long.parseLong(cursor.getString(cursor.getColumnIndex("begin"))));
        event.setStartTime(AppUtils.isoDateFormat.format(startTime.getTime()));
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(Long.parseLong(cursor.getString(cursor.getColumnIndex("end"))));
        event.setEndTime(AppUtils.isoDateFormat.format(endTime.getTime()));
        // Attendees are keyed by the event id, not by the instance, so every instance of a
        // recurring event gets the same attendee list.
        event.setAttendees(getAttendees(context, event.getId()));
        return event;
    }

    /**
     * Returns the user's events inside the window sorted by begin, or an empty list when the
     * cursor is null or nothing matches. At 10:00 the window is 09:30 to 12:00. A meeting from
     * 09:45 to 10:30 is kept. One from 11:30 to 12:30 is left out because it ends past the upper
     * bound, and one starting at 09:00 is left out because it begins before the lower bound.
     */
    static List<CalendarEvent> getEvents(Context context) {
        List<CalendarEvent> list = new ArrayList<>();
        Calendar beginTime = Calendar.getInstance();
        // Each bound takes its own Calendar.getInstance reading of the current time and then adds
        // the matching offset.
        beginTime.add(Calendar.MINUTE, WINDOW_MINUTES.getLower());
        final long startMillis = beginTime.getTimeInMillis();
        Calendar endTime = Calendar.getInstance();
        endTime.add(Calendar.MINUTE, WINDOW_MINUTES.getUpper());
        final long endMillis = endTime.getTimeInMillis();
        // get all events inside the time window
        final String[] INSTANCE_PROJECTION = new String[]
                {
                        CalendarContract.Instances.EVENT_ID,   // 0
                        CalendarContract.Events.TITLE,         // 1
                        CalendarContract.Events.DESCRIPTION,   // 2
                        CalendarContract.Events.OWNER_ACCOUNT,   // 3
                        "begin",   // 4
                        "end"   // 5
                };

        // Keeps only visible, timed (not all-day) instances that lie wholly inside the window,
        // whose owner account equals the user's email ignoring case, and that are not canceled. In
        // SQLite, a null status IS NOT the canceled value, so rows without a status also pass. The
        // millisecond bounds are inserted as numbers, while the email goes through selectionArgs.
        final String selection = "((begin >= " + startMillis + ")" + " AND " +
                "(end <= " + endMillis + ")" + " AND " +
                "(visible = 1)" + " AND " +
                "(allDay = 0)" + " AND " +
                "(" + CalendarContract.Events.OWNER_ACCOUNT + " COLLATE NOCASE = ?)" + " AND " +
                "("+ CalendarContract.Events.STATUS + " IS NOT " + CalendarContract.Events.STATUS_CANCELED +"))";
        // The single placeholder above takes the signed-in user's email from AppModel.
        final String[] selectionArgs = new String[]{AppModel.getInstance().getUser().getEmailAddress().toLowerCase()};

        // Construct the query with the desired date range.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // The Instances URI needs the range as two appended path segments. The provider expands
        // recurring events only within that range, and the selection then narrows the rows
        // further.
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        // Submit the query
        Cursor eventsCursor = context.getContentResolver().query(builder.build(),
                INSTANCE_PROJECTION, selection, selectionArgs, "begin ASC");

        if (eventsCursor != null) {
            // A new cursor starts before the first row, so moveToNext visits each row exactly
            // once.
            while (eventsCursor.moveToNext()) {
                list.add(readEvent(context, eventsCursor));
            }
            eventsCursor.close();
        }
        return list;
    }

    /**
     * Holds an attendee's email and display name as read from the provider; neither changes after
     * construction.
     */
    static class Attendee {
        private String email;
        private String name;

        public Attendee(String email, String name) {
            this.email = email;
            this.name = name;
        }

        public String getEmail() {
            return email;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Mutable holder filled by readEvent through setters. Start and end times are strings already
     * formatted by AppUtils.isoDateFormat. The description has no getter and appears only in
     * toString.
     */
    static class CalendarEvent {
        private String id;
        private String title;
        private String description;
        private String startTime; // iso date format
        private String endTime;   // iso date format
        private List<Attendee> attendees;

        /**
         * Scans the list and returns the first attendee whose email matches the argument exactly,
         * case included, or null if none does. The attendees must have been set first.
         */
        public Attendee findAttendee(String email) {
            Attendee ret = null;
            for (Attendee attendee : attendees) {
                if (attendee.getEmail().equals(email)) {
                    ret = attendee;
                    break;
                }
            }
            return ret;
        }

        public List<Attendee> getAttendees() {
            return attendees;
        }

        public String getEndTime() {
            return endTime;
        }

        public String getId() {
            return id;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getTitle() {
            return title;
        }

        public void setAttendees(List<Attendee> attendees) {
            this.attendees = attendees;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return "CalendarEvent{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", description='" + description + '\'' +
                    ", startTime='" + startTime + '\'' +
                    ", endTime='" + endTime + '\'' +
                    ", attendees=" + attendees +
                    '}';
        }
    }
}
