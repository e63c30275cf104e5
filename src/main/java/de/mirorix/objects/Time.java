/*
 * Wraps one minute count, readable through getMin, with no setter.
 */
package de.mirorix.objects;

public class Time {

    private int min;

    public int getMin() {
        return min;
    }

}
