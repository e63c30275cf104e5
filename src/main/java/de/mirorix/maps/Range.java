/*
 * Integer interval with inclusive bounds, offering containment, intersection, covering union and
 * snapping to the nearer end.
 */
package de.mirorix.maps;

public class Range {
    
    private int mMinValue;
    private int mMaxValue;
    
    public Range(int minValue, int maxValue) {
        mMinValue = minValue;
        mMaxValue = maxValue;
    }
    
    public int getMinimum() {
        return mMinValue;
    }
    
    public int getMaximum() {
        return mMaxValue;
    }
    
    public boolean contains(float value) {
        return value >= mMinValue && value <= mMaxValue;
    }
    
    /**
     * For disjoint ranges the result has its minimum above its maximum, and contains is then false
     * for every value.
     */
    public Range intersect(Range range) {
        return new Range(Math.max(mMinValue, range.mMinValue), Math.min(mMaxValue, range.mMaxValue));
    }
    
    /**
     * Covers both ranges, including any gap between them.
     */
    public Range add(Range range) {
        return new Range(Math.min(mMinValue, range.mMinValue), Math.max(mMaxValue, range.mMaxValue));
    }
    
    public int match(float in) {
        // Returns the nearer endpoint, with ties going to the minimum. For 0..10, 7 gives 10 and 5
        // gives 0.
        return (in - this.mMaxValue) > (this.mMinValue - in) ? this.mMaxValue : this.mMinValue;
    }
}
