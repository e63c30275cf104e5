/*
 * Holds twelve per-month flags, January through December. hasValue reports whether any month is
 * set, and getHasSeason looks up one month's flag by its number.
 */
package de.mirorix.objects;

public class Season {
    private boolean jan, feb, mar, apr, may, jun, jul, aug, sep, oct, nov, dec;

    public boolean hasValue() {
        return jan || feb || mar || apr || may || jun || jul || aug || sep || oct || nov || dec;
    }

    /**
     * Months are numbered from 1, so 1 gives jan and 12 gives dec; 0, 13 or any other number falls
     * to the default and returns false.
     */
    public boolean getHasSeason(int month) {
        switch (month) {
            case 1:
                return jan;
            case 2:
                return feb;
            case 3:
                return mar;
            case 4:
                return apr;
            case 5:
                return may;
            case 6:
                return jun;
            case 7:
                return jul;
            case 8:
                return aug;
            case 9:
                return sep;
            case 10:
                return oct;
            case 11:
                return nov;
            case 12:
                return dec;
            default:
                return false;
        }
    }
}
