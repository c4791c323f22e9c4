/*
 * Feeds hand-built BMAP replies to Parser.parse and checks the result it hands to the listener's
 * onCnc.
 */
package com.tellalin.wearable.impl.bmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellalin.wearable.Result;
import com.tellalin.wearable.services.bmap.BaseBmapListener;
import com.tellalin.wearable.services.bmap.BmapException;
import com.tellalin.wearable.services.bmap.CncValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BmapParserTest {

    /**
     * Filled by the listener below, one entry for each onCnc call, in call order.
     */
    private final List<Result<CncValue>> results = new ArrayList<>();

    private final BaseBmapListener listener = new BaseBmapListener() {
        @Override
        public void onCnc(Result<CncValue> result) {
            results.add(result);
        }
    };

    @Test
    public void cncReplyGivesStepsAndCurrentStep() {
        // current step 3 of 11, enabled
        Parser.parse(new byte[] {0x01, 0x05, 0x03, 3, 3, 11, 1}, listener);
        CncValue cnc = results.get(0).value();
        assertEquals(11, cnc.steps());
        assertEquals(3, cnc.currentStep());
        assertTrue(cnc.enabled());
    }

    @Test
    public void functionBlockSpecificErrorGivesAFailure() {
        // Operator 4 with the one-byte payload 0xFF is expected to give a failed result whose
        // error code is FBLOCK_SPECIFIC, in place of a value.
        Parser.parse(new byte[] {0x01, 0x05, 0x04, 1, (byte) 0xFF}, listener);
        assertFalse(results.get(0).success());
        assertEquals(BmapException.FBLOCK_SPECIFIC, ((BmapException) results.get(0).error()).code());
    }
}
