package com.garrobex.privacydashboard.widgets;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * A model for preparing a list of events on a timeline. The events are taken from the given cursor
 * in the order of its rows and can then be merged into groups of events lying close together in time.
 */
public class EventTimeline {

    /**
     * List of timeline events in the order in which they appeared in the data.
     */
    public ArrayList<Event> events = new ArrayList<Event>();

    /**
     * List of event groups. This list is calculated by the groupEvents method.
     * Events are added to the same group if there is less than a given time gap between events.
     */
    public ArrayList<Group> groups = new ArrayList<Group>();

    public long firstTime = 0;                  // Start time of the last row read while no event was kept yet
    public long lastTime = 0;                   // Latest end time of all rows read

    public EventTimeline(Context context)
    {
    }

    /**
     * A run of consecutive events in the events list.
     */
    public class Group {

        int start;          // Index of first event in the events list which appears in this group
        long length;        // Number of events in this group

        public int getStart() { return start; }
        public long getLength() { return length; }

        /**
         * Cursor row of the group's i-th event. It differs from getStart() + i when loadEvents
         * filtered rows out.
         */
        public int getCursorPosition(int i) { return events.get(start + i).cursorPosition; }

    }

    public class Event {

        long id;            // Event id read from the first column
        long startTime;     // Start time of the event
        long endTime;       // End time of the event, equal to the start time if it has no duration
        int type;           // Type of event
        int cursorPosition; // Row of the event in the cursor it was read from

    }

    /**
     * Read the rows of the given cursor into events. The end time of each event is its start time plus
     * its duration, if that is positive.
     *
     * @param cursor        Cursor containing rows of raw data
     * @param filter        0 keeps all events, 1 keeps events of type 1, 2 keeps events of type 0
     */
    public void loadEvents(Cursor cursor, int filter) {

        // Starts at the first row whatever the cursor's position. An empty cursor adds no events.
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {

            Event event = new Event();

            // Columns read: 0 is the id, 1 the start time, 2 the duration and 6 the type.
            event.id = cursor.getInt(0);
            event.startTime = cursor.getLong(1);
            event.type = cursor.getInt(6);
            event.cursorPosition = cursor.getPosition();

            long duration = cursor.getLong(2);
            if (duration > 0)
                event.endTime = event.startTime + duration;
            else
                event.endTime = event.startTime;

            if (events.size() == 0) firstTime = event.startTime;
            // lastTime counts every row, including rows the filter drops.
            if (event.endTime > lastTime) lastTime = event.endTime;

            // Events are appended, so a second load keeps the events an earlier load added.
            if (((filter == 1) && (event.type == 1)) || ((filter == 2) && (event.type == 0)) || (filter == 0)) {
                events.add(event);
            }
            cursor.moveToNext();
        }

    }

    /**
     * Merge the events into groups. An event whose start lies more than maxTick after the latest end
     * seen so far begins a new group.
     *
     * @param minDuration       Minimum duration given to each event when working out its end
     * @param maxTick           Largest gap allowed between events in the same group
     */
    public void groupEvents(long minDuration, long maxTick) {

        groups.clear();

        // latestEnd and groupEnd only grow and are not reset when a group closes. The gap is
        // therefore measured from the latest end seen so far, not from the previous event.
        long latestEnd = 0;
        long groupEnd = 0;
        Group group = null;
        boolean sealGroup = false;
        boolean emptyGroup = true;
        for(int i = 0; i < events.size(); i++) {

            Event event = events.get(i);

            // If the event is so far ahead of the previous one that it won't fit into the group then
            // break it and start a new group.
            if ((i > 0) && (event.startTime > (latestEnd + maxTick)))
                sealGroup = true;

            // Close the current group and get the next one ready to collect subsequent events
            if (sealGroup) {
                // Groups cover consecutive indexes with no gaps, so each event lies in exactly one
                // group.
                group.length = i - group.start;
                groups.add(group);
                group = null;
                sealGroup = false;
                emptyGroup = true;
            }

            if (emptyGroup) {
                group = new Group();
                group.start = i;
                emptyGroup = false;
            }

            // Events with no duration or a short one are widened to minDuration. With minDuration
            // 10 and maxTick 5, events starting at 0, 14 and 30 with no duration end at 10, 24 and
            // 40. The event at 14 is within 10 + 5 and joins the first group; 30 is past 24 + 5
            // and starts a second group.
            long eventEnd = event.endTime;
            if (event.endTime == event.startTime)
                eventEnd = event.startTime + minDuration;
            else if ((event.endTime - event.startTime) < minDuration)
                eventEnd = event.startTime + minDuration;

            if (eventEnd > groupEnd) {
                latestEnd = eventEnd;
                groupEnd = eventEnd;
            }
        }

        // Add the last group we were in the process of building up
        if ((!sealGroup) && (group != null)) {
            // group is null here only when there are no events, which leaves groups empty.
            group.length = events.size() - group.start;
            groups.add(group);
        }
    }

    /**
     * Determine which group the event belongs to.
     *
     * @param eventIndex      Index in events for the event to find
     * @return                Index of group to which this event belongs, or -1 if none
     */
    public int groupIndexOf(int eventIndex) {
        // Linear scan. Returns -1 before groupEvents has run or for an index outside the events
        // list.
        boolean found = false;
        int g = 0;
        for(Group group : groups) {
            if ((eventIndex >= group.start) && (eventIndex < (group.start + group.length))) {
                found = true;
                break;
            }
            g++;
        }
        return found ? g : -1;
    }
}
