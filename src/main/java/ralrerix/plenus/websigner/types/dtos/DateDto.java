/*
 * Splits a date and time into six integer fields so that the JSON carries day, month, year, hour,
 * minute and second separately. It has only setters because Gson reads the fields directly.
 */
package ralrerix.plenus.websigner.types.dtos;

public class DateDto {
    private int day;
    private int month;
    private int year;
    private int hour;
    private int minute;
    private int second;

    public void setDay(int day) {
        this.day = day;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}
