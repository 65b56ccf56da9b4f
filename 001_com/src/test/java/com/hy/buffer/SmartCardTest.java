package com.hy.buffer;

import static org.junit.Assert.assertEquals;

import com.hy.bluetooth40.ApduResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SmartCard's card reads, against a card that answers each APDU from a fixed reply. */
@RunWith(RobolectricTestRunner.class)
public class SmartCardTest {

    @Test
    public void labelComesFromACardThatAnswersTheFirstRequest() {
        SmartCard card = new SmartCard() {
            @Override
            public int transmit(String command, ApduResult result) {
                // counter 5: no re-select; the label TLV (6 bytes, then the serial) and one filler byte
                result.setReplay(command.startsWith("0084") ? "00000005"
                        : command.startsWith("8032") ? "050900000000000053483100" : "");
                result.setSw("9000");
                return 0x9000;
            }
        };
        assertEquals("SH1", card.readLabel(0));
    }
}
