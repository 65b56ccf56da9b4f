/*
 * Exercises the static weak-PIN checks one rule at a time. Each rule gets a string that matches
 * and a near miss that differs in one place, so a rule that is loosened or tightened fails here.
 */
package com.hy.crypto;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The weak-PIN rules that the change-PIN screen applies. */
@RunWith(RobolectricTestRunner.class)
public class PatternCheckerTest {

    @Test
    public void sequencesOfDigitsAndLettersAreWeak() {
        assertTrue(PatternChecker.isDigitSequence("123456"));
        assertTrue(PatternChecker.isDigitSequence("987654"));
        // Swapping 3 and 4 breaks the run by one step. Runs count in both directions, as 987654
        // and fedcba show.
        assertFalse(PatternChecker.isDigitSequence("124356"));
        assertTrue(PatternChecker.isLetterSequence("abcdef"));
        assertTrue(PatternChecker.isLetterSequence("fedcba"));
        assertFalse(PatternChecker.isLetterSequence("abcdeg"));
    }

    @Test
    public void repeatsAndFewDistinctCharactersAreWeak() {
        assertTrue(PatternChecker.isRepeatedPairs("112233"));
        assertFalse(PatternChecker.isRepeatedPairs("112234"));
        assertTrue(PatternChecker.isWeakPattern("111111"));
        assertTrue(PatternChecker.isWeakPattern("121212"));
        // a8f3k2 has six distinct characters and no run or repeat, so no rule may flag it.
        assertFalse(PatternChecker.isWeakPattern("a8f3k2"));
    }

    @Test
    public void specialCharactersAreFound() {
        assertTrue(PatternChecker.containsSpecialChar("12#456"));
        assertFalse(PatternChecker.containsSpecialChar("12a456"));
    }
}
