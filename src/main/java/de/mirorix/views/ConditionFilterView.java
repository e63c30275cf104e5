/*
 * Lets the user pick a time window of two weeks, one month or one year with three radio buttons
 * and apply it. setFilterValue checks the button for a given value. The apply tap hands the
 * listener the value read back from the buttons. TimeFilterValue turns its day count into a cutoff
 * in epoch milliseconds and, through DateParser, into a date string. Both constructors call init
 * before anything else, because the setters use the views it looks up.
 */
package de.mirorix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.DateParser;

public class ConditionFilterView extends LinearLayout {

    public static interface FilterListener {
        public void onApplyFilterRequest(TimeFilterValue value);
    }

    public static enum TimeFilterValue {
        /**
         * Day counts, where a month is taken as 30 days and a year as 365.
         */
        TWO_WEEKS(14),
        ONE_MONTH(30),
        ONE_YEAR(365);

        private int mDateRange;

        private TimeFilterValue(int dateRange) {
            mDateRange = dateRange;
        }

        public int getRange() {
            return mDateRange;
        }

        public long getDate() {
            long today = System.currentTimeMillis();
            // The int product before 1000L stays small, for example 365*86400 = 31,536,000.
            // Multiplying by the long 1000L gives 31,536,000,000 ms, which is beyond int range.
            long filterDate = today - (mDateRange * 24 * 60 * 60 * 1000L);
            return filterDate;
        }

        public String getFilterDate() {
            String filterDate = DateParser.fromMillis(getDate());
            return filterDate;
        }
    }

    private RadioButton mTwoWeeksButton;
    private RadioButton mOneMonthButton;
    private RadioButton mOneYearButton;
    private Button mApplyButton;

    public ConditionFilterView(Context context) {
        super(context);
        init(context);
    }

    public ConditionFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setFilterValue(TimeFilterValue filter) {
        switch (filter) {
            case ONE_MONTH:
                mOneMonthButton.setChecked(true);
                break;

            case ONE_YEAR:
                mOneYearButton.setChecked(true);
                break;

            case TWO_WEEKS:
            // Grouped with default, so any unlisted value checks two weeks.
            default:
                mTwoWeeksButton.setChecked(true);
                break;
        }
    }

    public void setFilterListener(final FilterListener listener) {
        // A null listener leaves any earlier click listener on the apply button in place.
        if (listener != null) {
            mApplyButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onApplyFilterRequest(getFilterValue());
                }
            });
        }
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.condition_filter, this, true);
        mTwoWeeksButton = (RadioButton) view.findViewById(R.id.condition_filter_date_twoweeks);
        mOneMonthButton = (RadioButton) view.findViewById(R.id.condition_filter_date_onemonth);
        mOneYearButton = (RadioButton) view.findViewById(R.id.condition_filter_date_oneyear);
        mApplyButton = (Button) view.findViewById(R.id.condition_filter_apply_filter);
    }

    private TimeFilterValue getFilterValue() {
        // One year is checked first, then one month; if neither is checked, including when no
        // button is, the result is two weeks.
        return mOneYearButton.isChecked() ? TimeFilterValue.ONE_YEAR :
                mOneMonthButton.isChecked() ? TimeFilterValue.ONE_MONTH : TimeFilterValue.TWO_WEEKS;
    }
	
}
