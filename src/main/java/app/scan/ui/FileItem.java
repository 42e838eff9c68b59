/*
 * Holds a file name and its last-modified time in milliseconds, and formats that time once, at
 * construction, as year/month/day in the device's default time zone.
 */
package app.scan.ui;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileItem {

    public String name;
    public long lastModified;
    public String date;// the date the file was last modified

    public FileItem(String name, long lastModified)
    {
        this.name = name;
        this.lastModified = lastModified;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(this.lastModified);
        this.date = sdf.format(calendar.getTime());
    }

}
