/*
 * Builds one S49device from fixed constructor arguments and checks what it keeps: the serial
 * string followed by a NUL, the command value 4, and an EOT that reads back exactly as set.
 */
package com.ralronor.s49ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device model behind jobs 3, 4 and 6: what the constructor and the EOT setter store. */
@RunWith(RobolectricTestRunner.class)
public class S49deviceTest {

    @Test
    public void constructorKeepsSerialAndCommandAndEotReadsBackAsSet() {
        S49device device = new S49device(5, "11223344", "Demo 1", 2, 4, 0, 0, TempUnits.celsius, 120, 150, 40, 40, 200, false);
        // Only the prefix and the NUL after it are checked, so whatever follows is not tested.
        assertTrue(device.getSN().startsWith("11223344\0"));
        assertEquals(4, device.getCMD());
        device.setEOT(1.0f);
        assertEquals(1.0f, device.getEOT(), 0f);
    }
}
