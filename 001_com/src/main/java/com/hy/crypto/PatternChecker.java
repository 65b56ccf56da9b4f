/*
 * Static checks on a string for password-style rules: whether it has non-alphanumeric characters,
 * runs of consecutive digits or letters, pairs of equal characters, or too few new characters.
 * Each check scans the string on its own and none keeps state between calls.
 */
package com.hy.crypto;

import android.util.Log;

public class PatternChecker {
    /**
     * Uses Unicode classification, so spaces and punctuation count as special but letters and
     * digits from any script do not.
     */
    public static boolean isSpecialChar(char ch) {
        if (!Character.isDigit(ch) && !Character.isLetter(ch)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Returns false for an empty string, since the loop never runs.
     */
    public static boolean containsSpecialChar(String value) {
        boolean ret = false;
        int i;
        for(i = 0; i<value.length(); i++) {
            if(isSpecialChar(value.charAt(i))){
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static boolean isDigitSequence(String value) {
        return isAscendingDigits(value) || isDescendingDigits(value);
    }

    /**
     * First confirms every character is a digit, then that each is one more than the one before:
     * "345" passes, while "890" fails at 0 because 0 != 9 + 1. Empty and one-digit strings return
     * true.
     */
    public static boolean isAscendingDigits(String value) {
        boolean ret = true;
        for(int i= 0; i<value.length(); i++) {
            if(!Character.isDigit(value.charAt(i))){
                ret = false;
                break;
            }
        }

        if(ret){
            for (int i = 0; i < value.length(); i++) {
                if (i > 0) {
                    if (Integer.parseInt(new StringBuilder(String.valueOf(value.charAt(i))).toString()) != Integer.parseInt(new StringBuilder(String.valueOf(value.charAt(i - 1))).toString()) + 1) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Mirrors isAscendingDigits but requires each digit to be one less than its predecessor, so
     * "543" passes and "210" passes.
     */
    public static boolean isDescendingDigits(String value) {
        boolean ret = true;
        for(int i= 0; i<value.length(); i++) {
            if(!Character.isDigit(value.charAt(i))){
                ret = false;
                break;
            }
        }

        if(ret){
            for (int i = 0; i < value.length(); i++) {
                if (i > 0) {
                    if (Integer.parseInt(new StringBuilder(String.valueOf(value.charAt(i))).toString()) != Integer.parseInt(new StringBuilder(String.valueOf(value.charAt(i - 1))).toString()) - 1) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public static boolean isLetterSequence(String value){
        return isAscendingLetters(value) || isDescendingLetters(value);
    }

    /**
     * Compares char codes, so only same-case runs pass: "abc" is true, while "aBc" and "Za" are
     * false.
     */
    public static boolean isAscendingLetters(String value) {
        boolean ret = true;
        for(int i= 0; i<value.length(); i++) {
            if(!Character.isLetter(value.charAt(i))){
                ret = false;
                break;
            }
        }

        if(ret){
            for (int i = 0; i < value.length(); i++) {
                if (i > 0) {
                    if (value.charAt(i) != value.charAt(i - 1) + 1) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    public static boolean isDescendingLetters(String value) {
        boolean ret = true;
        for(int i= 0; i<value.length(); i++) {
            if(!Character.isLetter(value.charAt(i))){
                ret = false;
                break;
            }
        }

        if(ret){
            for (int i = 0; i < value.length(); i++) {
                if (i > 0) {
                    if (value.charAt(i) != value.charAt(i - 1) - 1) {
                        ret = false;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Counts equal pairs at positions 0-1, 2-3 and so on; it returns true only when every pair
     * matches and the length is even, so "aabb" gives 2 * 2 == 4 and is true, while "aab" gives 1
     * * 2 != 3 and is false. An empty string gives 0 == 0 and returns true.
     */
    public static boolean isRepeatedPairs(String value) {
        boolean ret = false;
        int length = value.length();
        int cnt = 0;
        for(int i = 0; i<length-1; i+=2){
            if(value.charAt(i) == value.charAt(i+1)){
                cnt++;
            }
        }
        if(cnt * 2 == length)
        {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns true when fewer than three characters are counted as new, so an empty, short or
     * repetitive value is flagged.
     */
    public static boolean isWeakPattern(String value) {
        boolean ret = false;
        int i;
        int length = value.length();
        int k = 0;
        // Counts characters that differ from their predecessor and were not seen before (from index 1 on)
        for(i=0; i<length-1; i++){
            if(value.charAt(i) != value.charAt(i+1)){
                boolean distinct = false;
                boolean exist = false;
                // The loop stops at j = 1, so index 0 is never compared; for "abcd" the step at i
                // = 0 counts nothing, then c and d each count, giving k = 2 and true, while
                // "abcde" reaches k = 3 and returns false.
                for(int j=i; j>0; j--){
                    if(value.charAt(i+1) != value.charAt(j)){
                        distinct = true;
                    }else{
                        exist = true;
                    }
                }
                if(!exist && distinct){
                    k++;
                }
            }
        }
        if(k < 3)
        {
            Log.v("aa","12");
            ret = true;
        }

        return ret;
    }
}
