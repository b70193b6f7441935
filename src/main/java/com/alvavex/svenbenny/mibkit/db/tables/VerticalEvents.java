/*
 * Maps one row of vertical_events for Room. It holds a url, a duration and a percentage read, all
 * kept as text, along with a time string and the analytics, issue and vertical ids. Each field
 * name is also its column name.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of vertical_events.
 */
@Entity(tableName = "vertical_events")
public class VerticalEvents {
    /**
     * Left at 0 for a new row so the database assigns the key; with any other value,
     * insertVerticalEvents replaces the row holding that key.
     */
    @PrimaryKey(autoGenerate = true)
    private int ID;
    private String url;
    /**
     * Stored as TEXT like every other non-key column, so callers convert numbers to strings before
     * setting them.
     */
    private String duration;
    private String percentage_read;
    /**
     * Column occured_at, matched exactly by deleteDataFromVerticalEvents.
     */
    private String occured_at;
    private String analytics_event_id;
    private String issue_id;
    private String vertical_id;

    public int getID() { return ID; }
    public void setID(int ID) { this.ID = ID; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getPercentage_read() { return percentage_read; }
    public void setPercentage_read(String percentage_read) { this.percentage_read = percentage_read; }
    public String getOccured_at() { return occured_at; }
    public void setOccured_at(String occured_at) { this.occured_at = occured_at; }
    public String getAnalytics_event_id() { return analytics_event_id; }
    public void setAnalytics_event_id(String analytics_event_id) { this.analytics_event_id = analytics_event_id; }
    public String getIssue_id() { return issue_id; }
    public void setIssue_id(String issue_id) { this.issue_id = issue_id; }
    public String getVertical_id() { return vertical_id; }
    public void setVertical_id(String vertical_id) { this.vertical_id = vertical_id; }
}
