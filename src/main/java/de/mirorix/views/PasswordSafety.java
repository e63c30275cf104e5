package de.mirorix.views;

import android.graphics.Color;

import de.mirorix.alpregio.TirolerWanderhotels.R;

/**
 * Maps a password to one of six strength levels, each with a caption resource, a bar color and how
 * many of the five squares to fill.
 */
public class PasswordSafety {

    private int mDescriptionId;
    private int mColor;
    private int mSqareCount;

    private PasswordSafety(int descriptionId, int color, int squareCount) {
        mDescriptionId = descriptionId;
        mColor = color;
        mSqareCount = squareCount;

    }

    public static PasswordSafety none() {
        return new PasswordSafety(R.string.Passwort_unsicher, Color.parseColor("#cdcdcd"), 0);
    }
    public static PasswordSafety veryLow() {
        return new PasswordSafety(R.string.Passwort_sehr_schwach, Color.parseColor("#ad0f03"), 1);
    }

    public static PasswordSafety low() {
        return new PasswordSafety(R.string.Passwort_schwach, Color.parseColor("#ffae00"), 2);
    }

    public static PasswordSafety medium() {
        return new PasswordSafety(R.string.Passwort_maessig, Color.parseColor("#e7ea04"), 3);
    }

    public static PasswordSafety good() {
        return new PasswordSafety(R.string.Passwort_gut, Color.parseColor("#7ecd22"), 4);
    }

    public static PasswordSafety veryGood() {
        return new PasswordSafety(R.string.Passwort_sehr_gut, Color.parseColor("#2d8001"), 5);
    }

    /**
     * An empty password is always none(); otherwise the 0 to 100 score is bucketed in steps of 20,
     * so 19 is veryLow, 20 is low and 80 or more is veryGood.
     */
    public static PasswordSafety getSafety(String password) {
        int passwordStrengthPercent = getPasswordStrength(password);
        return password.length() == 0 ?
                none() :
                passwordStrengthPercent < 20 ?
                        veryLow() :
                        passwordStrengthPercent < 40 ?
                            low() :
                            passwordStrengthPercent < 60 ?
                                medium() :
                                passwordStrengthPercent < 80 ?
                                    good() :
                                    veryGood();

    }


    public int getDescriptionId() {
        return mDescriptionId;
    }

    public int getColor() {
        return mColor;
    }

    public int getSquareCount() {
        return mSqareCount;
    }

    /**
     * Builds a score from length, character classes and position, subtracts penalties for
     * single-class passwords and repeats, and clamps the result to 0..100.
     */
    private static int getPasswordStrength(final String password) {
        int nScore = 0;

        if (null == password || password.length() == 0)
            return nScore;

        // / Scoring values
        final int nScoreLength = 4;
        final int nScoreSymbol = 6;
        // Sequence weights are zero, so the sequence counters never change the score.
        final int nScoreSeqAlpha = 0;
        final int nScoreSeqNumber = 0;
        final int nScoreSeqSymbol = 0;

        // / Tracking controls for bonuses/deductions
        int nAlphaUC = 0;
        int nAlphaLC = 0;
        int nNumber = 0;
        int nMidChar = 0;
        int nRepChar = 0;
        int nRepInc = 0;
        int nConsecAlphaUC = 0;
        int nConsecAlphaLC = 0;
        int nConsecNumber = 0;
        int nSeqAlpha = 0;
        int nSeqNumber = 0;
        int nSeqSymbol = 0;
        int nSymbolCount = 0;

        // / String iterator controls
        int nIterate = 0;
        int nIterateInner = 0;
        String character = "";
        String tmpAlphaUC = "";
        String tmpAlphaLC = "";
        String tmpNumber = "";

        final String alphaUCChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00dc";
        final String alphaLCChars = "abcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00fc\u00df";
        final String numerics = "0123456789";
        // Applied per single character; umlauts and sharp s are caught earlier by the letter
        // lists, so this only counts characters outside those lists.
        final String symbolRegEx = "[^a-zA-Z0-9_]";
        // / Scoring variables
        int nMultAlphaUC = 2;
        int nMultAlphaLC = 2;
        int nMultNumber = 4;
        final int nMultMidChar = 2;
        final int nMultConsecAlphaUC = 2;
        final int nMultConsecAlphaLC = 2;
        final int nMultConsecNumber = 2;

        // / Get password length
        final int stringLength = password.length();
        // Example: "abc1" starts at 4 * 4 = 16 before bonuses and penalties.
        nScore = stringLength * nScoreLength;

        // / Loop through password to check for Symbol, Numeric, Lowercase and
        // Uppercase pattern matches
        for (nIterate = 0; nIterate < stringLength; nIterate++) {
            character = password.substring(nIterate, nIterate + 1);

            if (alphaUCChars.contains(character)) {
                if ((tmpAlphaUC.length() > 0) && (tmpAlphaUC.equals(character)))
                    nConsecAlphaUC++;
                tmpAlphaUC = character;
                nAlphaUC++;
            } else if (alphaLCChars.contains(character)) {
                if ((tmpAlphaLC.length() > 0) && (tmpAlphaLC.equals(character)))
                    nConsecAlphaLC++;
                tmpAlphaLC = character;
                nAlphaLC++;
            } else if (numerics.contains(character)) {
                // Digits and symbols count as middle characters only when they are neither first
                // nor last.
                if ((nIterate > 0) && (nIterate < (stringLength - 1)))
                    nMidChar++;
                if ((tmpNumber.length() > 0) && (tmpNumber.equals(character)))
                    nConsecNumber++;
                tmpNumber = character;
                nNumber++;
            } else if (character.matches(symbolRegEx)) {
                if ((nIterate > 0) && (nIterate < (stringLength - 1)))
                    nMidChar++;
                nSymbolCount++;
            }

            // / Internal loop through password to check for repeat characters
            boolean bCharExists = false;
            for (nIterateInner = 0; nIterateInner < stringLength; nIterateInner++) {
                if (password.charAt(nIterate) == password
                        .charAt(nIterateInner)
                        && nIterate != nIterateInner) {
                    bCharExists = true;

                    /*
                     * Calculate increment deduction based on proximity to
                     * identical characters Deduction is incremented each time a
                     * new match is discovered Deduction amount is based on
                     * total password length divided by the difference of
                     * distance between currently selected match
                     */
                    nRepInc += Math.abs(stringLength / (nIterateInner - nIterate));
                }
            }

            if (bCharExists) {
                nRepChar++;
                int nUnqChar = stringLength - nRepChar;
                // Integer division happens before Math.ceil, so the ceil has no effect and the
                // result is rounded down.
                nRepInc = (nUnqChar > 0) ? (int) Math.ceil(nRepInc / nUnqChar)
                        : (int) Math.ceil(nRepInc);
            }
        }

        // / - Add points for characters that are not uppercase
        if (nAlphaUC > 0 && nAlphaUC < stringLength) {
            // Gives a bonus only for mixed-case passwords, counting the characters that are not
            // uppercase.
            nScore = nScore + ((stringLength - nAlphaUC) * nMultAlphaUC);
        }

        // / - Add points for characters that are not lowercase
        if (nAlphaLC > 0 && nAlphaLC < stringLength) {
            nScore = nScore + ((stringLength - nAlphaLC) * nMultAlphaLC);
        }

        // / - Add points for numbers
        if (nNumber > 0 && nNumber < stringLength) {
            nScore = nScore + (nNumber * nMultNumber);
        }

        // / - Add points for symbols
        if (nSymbolCount > 0) {
            nScore = nScore + (nSymbolCount * nScoreSymbol);
        }

        // / - Add points for numbers or symbols in the middle of the password
        if (nMidChar > 0) {
            nScore = nScore + (nMidChar * nMultMidChar);
        }

        // / - Deduct points for use of only letters
        if ((nAlphaLC > 0 || nAlphaUC > 0) && nSymbolCount == 0 && nNumber == 0) {
            nScore = nScore - stringLength;
        }

        // / - Deduct points for use of only numbers
        if (nAlphaLC == 0 && nAlphaUC == 0 && nSymbolCount == 0 && nNumber > 0) {
            nScore = nScore - stringLength;
        }

        // / - Deduct points for use of same character
        if (nRepChar > 0) {
            nScore = nScore - nRepInc;
        }

        // / - Deduct points for upercase character which follows another uppercase character
        if (nConsecAlphaUC > 0) {
            nScore = nScore - (nConsecAlphaUC * nMultConsecAlphaUC);
        }

        // / - Deduct points for lowercase character which follows another lowercase character
        if (nConsecAlphaLC > 0) {
            nScore = nScore - (nConsecAlphaLC * nMultConsecAlphaLC);
        }

        // / - Deduct points for number which follows another number.
        if (nConsecNumber > 0) {
            nScore = nScore - (nConsecNumber * nMultConsecNumber);
        }

        // / - Sequential patterns are not detected and weigh nothing
        if (nSeqAlpha > 0) {
            nScore = nScore - (nSeqAlpha * nScoreSeqAlpha);
        }

        if (nSeqNumber > 0) {
            nScore = nScore - (nSeqNumber * nScoreSeqNumber);
        }

        if (nSeqSymbol > 0) {
            nScore = nScore - (nSeqSymbol * nScoreSeqSymbol);
        }

        if (nScore > 100) {
            nScore = 100;
        } else if (nScore < 0) {
            nScore = 0;
        }

        return nScore;
    }

}
