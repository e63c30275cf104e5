/*
 * Holds the numbers for the guidance summary. The totals are fixed from the GuidanceInput, and
 * update refreshes the progress values from a RouteCourse. Each getter picks the total, past or
 * remaining value by SummaryMode and formats it for display.
 */
package de.mirorix.routeguidance;

import de.mirorix.utils.TimeFormat;
import de.mirorix.utils.UnitUtils;

public class GuidanceState {
    private double mRecentDistance;
    private double mRecentTime;
    private double mOverallDistance;
    private double mOverallTime;
    private double mRemainingRatio;

    public GuidanceState(GuidanceInput guidanceInput) {
        mOverallDistance = guidanceInput.getOverallDistance();
        mOverallTime = guidanceInput.getOverallTime();
        mRecentDistance = 0.0;
        mRecentTime = 0.0;
        // Starts with nothing covered and the whole route remaining.
        mRemainingRatio = 1.0;
    }

    public void update(RouteCourse routeCourse) {
        mRecentDistance = routeCourse.getRecentDistance();
        mRecentTime = routeCourse.getRecentTime() / 60L; // seconds to minutes
        // Remaining distance and remaining time both use this share of the overall distance.
        // Example: 10 km overall with 2.5 km left gives 0.25, so an overall time of 60 shows 15
        // remaining.
        mRemainingRatio = (routeCourse.getRemainingDistance() / mOverallDistance);
    }

    public String getSummaryDistance(SummaryMode summaryMode) {
        double distance = 0.0;
        switch (summaryMode)
        {
            case ALL:
                distance = mOverallDistance;
                break;
            case PAST:
                distance = mRecentDistance;
                break;
            case REMAINING:
                distance = mOverallDistance * mRemainingRatio;
                break;
        }
        return UnitUtils.getLengthValue(distance).getValueWithUnit();
    }

    public String getSummaryTime(SummaryMode summaryMode) {
        double time = 0.0;
        switch (summaryMode)
        {
            case ALL:
                time = mOverallTime;
                break;
            case PAST:
                time = mRecentTime;
                break;
            case REMAINING:
                time = mOverallTime * mRemainingRatio;
                break;
        }
        return TimeFormat.format(TimeFormat.Format.HH_h_MM_min, time);
    }
}
