import static org.junit.Assert.*;

import org.junit.Test;

/** SmsPlanner picks mode 1 for dcn.bin's one-part fee and gives its command and number. */
public class SmsPlannerTest {
    @Test
    public void onePartFeeIsModeOne() {
        SmsPlanner planner = new SmsPlanner();
        // dcn.bin's one-part fee gives mode 1, with the free option off.
        assertEquals(1, planner.mode);
        assertFalse(planner.freeEnabled);
        assertArrayEquals(new String[] { "KT7NNBB", "10660000" }, planner.getNumbers());
    }
}
