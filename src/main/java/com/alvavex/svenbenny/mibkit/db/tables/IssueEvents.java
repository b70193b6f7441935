/*
 * Maps one row of issue_events for Room, taking each column name straight from its field name.
 * Price and currency are kept as text, alongside the event's time string, its analytics ids and
 * the product id.
 */
package com.alvavex.svenbenny.mibkit.db.tables;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A row of issue_events.
 */
@Entity(tableName = "issue_events")
public class IssueEvents {
    /**
     * Left at 0 for a new row so the database assigns the key; with any other value,
     * insertIssueEvent replaces the row holding that key.
     */
    @PrimaryKey(autoGenerate = true)
    private int ID;
    /**
     * Stored as TEXT like every other non-key column, so callers convert amounts to strings before
     * setting them.
     */
    private String price;
    private String currency;
    /**
     * Column occured_at, the value that deleteDataFromIssueEvents matches exactly.
     */
    private String occured_at;
    private String analytics_event_id;
    private String analytics_type;
    private String product_id;

    public int getID() { return ID; }
    public void setID(int ID) { this.ID = ID; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getOccured_at() { return occured_at; }
    public void setOccured_at(String occured_at) { this.occured_at = occured_at; }
    public String getAnalytics_event_id() { return analytics_event_id; }
    public void setAnalytics_event_id(String analytics_event_id) { this.analytics_event_id = analytics_event_id; }
    public String getAnalytics_type() { return analytics_type; }
    public void setAnalytics_type(String analytics_type) { this.analytics_type = analytics_type; }
    public String getProduct_id() { return product_id; }
    public void setProduct_id(String product_id) { this.product_id = product_id; }
}
