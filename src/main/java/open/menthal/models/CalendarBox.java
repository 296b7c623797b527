/*
 * Plain mutable cell for a calendar grid: a label, a boxed Float value that can be null, integer x
 * and y positions, and a flag for whether the cell is in the current month.
 */
package open.menthal.models;

public class CalendarBox {
    public String mLabel;
    public Float mValue;
    public int mX;
    public int mY;
    public boolean currentMonth;

    public CalendarBox(String mLabel, Float mValue, int mX, int mY, boolean curMon) {
        this.mLabel = mLabel;
        this.mValue = mValue;
        this.mX = mX;
        this.mY = mY;
        currentMonth = curMon;
    }
}
