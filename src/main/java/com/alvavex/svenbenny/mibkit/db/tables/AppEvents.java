package com.alvavex.svenbenny.mibkit.db.tables;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of app_events.
 */
@Entity(tableName = "app_events")
public class AppEvents {
    @PrimaryKey(autoGenerate = true)
    private int ID;
    private String url;
    /**
     * The field keeps the occured_at spelling, but its column is occurred_at, which the app_events
     * delete query relies on.
     */
    @ColumnInfo(name = "occurred_at")
    private String occured_at;
    private String analytics_event_id;

    public int getID() { return ID; }
    public void setID(int ID) { this.ID = ID; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getOccured_at() { return occured_at; }
    public void setOccured_at(String occured_at) { this.occured_at = occured_at; }
    public String getAnalytics_event_id() { return analytics_event_id; }
    public void setAnalytics_event_id(String analytics_event_id) { this.analytics_event_id = analytics_event_id; }
}
