/*
 * Lists the three summary views, which getNext cycles in a fixed order: ALL, then PAST, then
 * REMAINING, then back to ALL.
 */
package de.mirorix.routeguidance;

public enum SummaryMode
{
    ALL, PAST, REMAINING;

    public SummaryMode getNext()
    {
        SummaryMode mode;
        switch (this)
        {
            case ALL:
                mode = PAST;
                break;
            case PAST:
                mode = REMAINING;
                break;
            case REMAINING:
                mode = ALL;
                break;
            default:
                mode = ALL;
        }
        return mode;
    }
}
