import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * Rule every save rests on: saving progress (record 1) again while the settings (record 0) were
 * never saved keeps it; record 0 then stands empty, and an empty record reads back as null.
 */
public class RecordStoreTest {
    @Test
    public void progressSavedTwiceBeforeAnySettingIsKept() throws Exception {
        GameHarness.toMenu();
        GameState.writeData(1, 5);
        GameState.saveSlot(1);
        GameState.writeData(1, 6);
        GameState.saveSlot(1);
        byte[] saved = GameUtil.readRecord(1);
        assertNotNull("the store keeps record 1", saved);
        // Record 1 is read as 4-byte ints, so byte 4 is its second value; the later save's 6 must
        // be there.
        assertEquals(6, ByteBuffer.wrap(saved).getInt(4));
    }
}
