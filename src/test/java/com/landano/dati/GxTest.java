/*
 * Runs GxGame.selfTest and expects no failures, and checks that GxLevels.summary of level 1 still
 * gives one fixed string.
 */
package com.landano.dati;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import org.junit.Test;

public class GxTest {
    @Test public void allLevelsWin() {
        assertEquals(Collections.emptyList(), GxGame.selfTest());
    }

    @Test public void levelSummaryIsStable() {
        assertEquals("1|1|6,4|-|M1,3,1;4,3,2;4,6,1;|G2,3,A;4,5,B;2,6,C;|S5,1;1,2;5,2;5,3;2,4;3,5;5,6;",
                GxLevels.summary(GxLevels.build(1)));
    }
}
