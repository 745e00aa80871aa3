/*
 * Describes one calendar day with a description, an epoch-millisecond date and a flag for whether
 * it is a holiday, offering the date both raw and formatted for display.
 */
package com.rallenix.edu.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HolidayModel {
    private String description;
    private long date;
    private boolean isHoliday;

    HolidayModel(){
        // Default constructor required for calls to DataSnapshot.getValue(HolidayModel.class)
        description="";
        // Zero is the epoch, so an unset date formats as 1 Jan 1970 under UTC.
        date=0;
        isHoliday=false;
    }

    @Override
    public String toString() {
        return "description="+description+", date="+date+", isHoliday="+isHoliday;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDate() {
        return date;
    }

    /**
     * Uses the same "d MMM yyyy" pattern as FeeModel, in the default locale and time zone.
     */
    public String getFormattedDate(){
        Date date=new Date(this.date);
        return new SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date);
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean getIsHoliday() {
        return isHoliday;
    }

    public void setIsHoliday(boolean holiday) {
        isHoliday = holiday;
    }
}
