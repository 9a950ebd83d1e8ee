// Stand-in for SingleDateAndTimePicker (com.github.florent37:singledateandtimepicker is not served
// by any registry). A plain view, not a wheel: it keeps the selected date within its limits, shows
// it as one line of text and tells its listeners whenever a date is selected.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SingleDateAndTimePicker extends FrameLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final TextView text;
    private Date minDate;
    private Date maxDate;
    private Date date = new Date();

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        text.setText(format(date));
    }

    public void selectDate(Calendar calendar) {
        Date selected = calendar.getTime();
        if (minDate != null && selected.before(minDate)) {
            selected = minDate;
        } else if (maxDate != null && selected.after(maxDate)) {
            selected = maxDate;
        }
        date = selected;
        final String displayed = format(date);
        text.setText(displayed);
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, date);
        }
    }

    public Date getDate() {
        return date;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    public void setTextSize(int textSize) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * This stub colours the displayed text, whereas the library's picker uses this colour for its
     * selector rather than for the item text.
     */
    public void setSelectorColor(int color) {
        text.setTextColor(color);
    }

    // Wheel settings: this stand-in draws no wheels, so they change nothing.
    public void setStepMinutes(int minutes) {
    }

    public void setDisplayDays(boolean displayDays) {
    }

    public void setVisibleItemCount(int count) {
    }

    private static String format(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
