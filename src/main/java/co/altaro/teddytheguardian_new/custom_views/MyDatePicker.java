/*
 * Shows a dialog with day, month and year wheels that lets the user pick a date no later than
 * today. getInstance puts a "day month year" string into the arguments. onActivityCreated parses
 * it into d, m and y, reads today's date as the upper limit, sets up the wheels and attaches the
 * listeners. Each wheel change writes its field, then clean() narrows the month and day ranges to
 * today and to the month's length, and the label is redrawn. The Set button passes the formatted
 * date to the parent fragment.
 */
package co.altaro.teddytheguardian_new.custom_views;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.altaro.teddytheguardian_new.R;
import co.altaro.teddytheguardian_new.utils.DateUtils;
import co.altaro.teddytheguardian_new.utils.ViewUtils;

import java.util.Calendar;

public class MyDatePicker extends DialogFragment {
    private static final String DEFAULT_DATE = "DEFAULT_DATE";

    NumberPicker dayPicker,monthPicker,yearPicker;
    String[] months;
    TextView currentDate;
    Button cancel,set;
    /**
     * d, m and y hold the chosen day, month (0 to 11) and year; dMax, mMax and yMax hold today's
     * values, read once while the dialog is set up.
     */
    int d,m,y;
    int dMax,mMax,yMax;

    OnDateSelectedListener listener = null;

    /**
     * The date must be three space-separated integers with a 1-based month, such as "5 3 2020" for
     * 5 March 2020; other input fails the parsing in onActivityCreated.
     */
    public static MyDatePicker getInstance(String date){
        Bundle bundle = new Bundle();
        bundle.putString(DEFAULT_DATE,date);

        MyDatePicker m = new MyDatePicker();
        m.setArguments(bundle);

        return m;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_date_picker,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dayPicker = (NumberPicker)view.findViewById(R.id.day_picker);
        monthPicker = (NumberPicker)view.findViewById(R.id.month_picker);
        yearPicker = (NumberPicker)view.findViewById(R.id.year_picker);

        currentDate = (TextView)view.findViewById(R.id.current_date);

        ViewUtils.setDividerColor(dayPicker, getActivity().getResources().getColor(R.color.colorPrimary));
        ViewUtils.setDividerColor(monthPicker, getActivity().getResources().getColor(R.color.colorPrimary));
        ViewUtils.setDividerColor(yearPicker, getActivity().getResources().getColor(R.color.colorPrimary));

        cancel = (Button)view.findViewById(R.id.cancel);
        set = (Button)view.findViewById(R.id.set);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String arr[] = getArguments().getString(DEFAULT_DATE).split(" ");
        d = Integer.parseInt(arr[0]);
        // The month is stored 0-based to match the month wheel's index into months; every display
        // or format call adds 1 back.
        m = Integer.parseInt(arr[1]) - 1;
        y = Integer.parseInt(arr[2]);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        dMax = c.get(Calendar.DAY_OF_MONTH);
        mMax = c.get(Calendar.MONTH);
        yMax = c.get(Calendar.YEAR);

        currentDate.setText(DateUtils.getDate(getActivity(),d,m+1,y));

        months = new String[12];
        months[0] = getActivity().getResources().getString(R.string.jan);
        months[1] = getActivity().getResources().getString(R.string.feb);
        months[2] = getActivity().getResources().getString(R.string.mar);
        months[3] = getActivity().getResources().getString(R.string.apr);
        months[4] = getActivity().getResources().getString(R.string.may);
        months[5] = getActivity().getResources().getString(R.string.june);
        months[6] = getActivity().getResources().getString(R.string.july);
        months[7] = getActivity().getResources().getString(R.string.aug);
        months[8] = getActivity().getResources().getString(R.string.sep);
        months[9] = getActivity().getResources().getString(R.string.oct);
        months[10] = getActivity().getResources().getString(R.string.nov);
        months[11] = getActivity().getResources().getString(R.string.dec);

        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);

        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(months.length-1);
        // The wheel's values stay 0 to 11, and only the shown labels come from months.
        monthPicker.setDisplayedValues(months);

        // Years run from 1940 to the current year, so no future year can be chosen.
        yearPicker.setMinValue(1940);
        yearPicker.setMaxValue(yMax);

        // With wrapping off, a wheel stops at its ends instead of jumping from its last value back
        // to its first.
        dayPicker.setWrapSelectorWheel(false);
        monthPicker.setWrapSelectorWheel(false);
        yearPicker.setWrapSelectorWheel(false);

        // clean runs before the values are set, so the ranges and fields already fit the default
        // date. For "31 4 2021", April caps the day at 30, and the day wheel then shows 30.
        clean();

        dayPicker.setValue(d);
        monthPicker.setValue(m);
        yearPicker.setValue(y);

        dayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d("alex","day = "+newVal);
                // Each listener writes its field first, because clean and the label both read d, m
                // and y.
                d = newVal;
                clean();
                currentDate.setText(DateUtils.getDate(getActivity(),d,m+1,y));
            }
        });

        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d("alex","month = "+newVal);
                m = newVal;
                clean();
                currentDate.setText(DateUtils.getDate(getActivity(),d,m+1,y));
            }
        });

        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                Log.d("alex","year = "+newVal);
                y = newVal;
                clean();
                currentDate.setText(DateUtils.getDate(getActivity(),d,m+1,y));
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DateUtils.format receives the 1-based month, the same form the dialog was given.
                String date = DateUtils.format(d,m+1,y);
                // The listener is the parent fragment, taken in onAttach.
                listener.onDateSelected(date);
                dismiss();
            }
        });
    }

    // Limits the pickers so that no future date and no invalid day of month can be chosen
    private void clean() {
        // In the current year the month wheel ends at this month, and a later month or day is
        // pulled back to today. Example: today is 15 June; choosing this year with September 20
        // gives m = 5 (June) and d = 15.
        if ( y == yMax ) {
            y = yMax;
            monthPicker.setMaxValue(mMax);
            if (m>=mMax){
                m = mMax;
                if ( d >= dMax ){
                    d = dMax;
                }
            }
        }
        else {
            monthPicker.setMaxValue(11);
        }

        // The switch works on the 1-based month. The 31-day months only widen the day range, so
        // they need no clamp.
        switch (m+1){
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                dayPicker.setMaxValue(31);
                break;
            case 2:
                if (isLeap()) {
                    dayPicker.setMaxValue(29);
                    if (d>29) {
                        d = 29;
                        dayPicker.setValue(29);
                    }
                }
                else {
                    dayPicker.setMaxValue(28);
                    if (d>28) {
                        d = 28;
                        dayPicker.setValue(28);
                    }
                }
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                dayPicker.setMaxValue(30);
                if (d>30) {
                    d = 30;
                    dayPicker.setValue(30);
                }
                break;
        }
        // In the current month days after today stay hidden, whatever the month's length.
        if (y == yMax && m == mMax) {
            dayPicker.setMaxValue(dMax);
        }
    }

    private boolean isLeap() {
        // Gregorian rule: divisible by 4, and not by 100 unless also by 400. So 2024 and 2000 are
        // leap years, and 1900 is not.
        return ( y%100!=0 || y%400==0 ) && (y%4==0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment must implement OnDateSelectedListener, or this cast throws
        // ClassCastException.
        listener = (OnDateSelectedListener)getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the dialog keeps no reference to the parent after detaching.
        listener = null;
    }

    public interface OnDateSelectedListener {
        void onDateSelected(String date);
    }
}
