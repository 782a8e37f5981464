import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The two MIDI tracks of /sound.pak; track 0 plays on the cover, track 1 in play.
 * There is no sound device here: MicroEmulator's MIDI player logs "Can not open line" and
 * still hands out a player whose states follow realize/start/stop, so SoundPlayer's private
 * player and the track it last asked for are read by reflection.
 */
public class MusicTest {
    @Test
    public void trackZeroOnTheCoverTrackOneInPlay() throws Exception {
        GameHarness.toMenu();
        DataInputStream pak = new DataInputStream(MusicTest.class.getResourceAsStream("/sound.pak"));
        // The pak holds a short count, then for each entry a short length followed by its bytes.
        int count = pak.readShort();
        assertEquals("both tracks of /sound.pak loaded", count, SoundPlayer.tracks.length);
        for (int i = 0; i < count; i++) {
            byte[] entry = new byte[pak.readShort()];
            pak.readFully(entry);
            for (int k = 0; k < entry.length; k++) {
                // Shift binds tighter than ^, so with count 2 this is 4 ^ 1 = 5.
                entry[k] -= count << 1 ^ 1; // the pak's byte shift
            }
            // Each tracks entry holds the bytes at [0] and a Byte type at [1].
            assertTrue("track " + i + " as stored", Arrays.equals(entry, (byte[]) SoundPlayer.tracks[i][0]));
            assertEquals("track " + i + " is MIDI", "MThd", new String(entry, 0, 4));
            assertEquals("track " + i + " plays as audio/midi", 1, ((Byte) SoundPlayer.tracks[i][1]).byteValue());
        }
        // field() widens Byte to Integer, so this compares against the boxed int 0 as equal
        // values.
        assertEquals("the cover plays track 0", 0, field("currentIndex"));
        assertEquals(Player.STARTED, ((Player) field("player")).getState());

        // setting 3 = 1 (paid): stage 0 then opens no SMS panel; 新游戏 is menu item 3
        GameState.writeSetting(3, 1);
        // Three presses of DOWN from item 0 reach item 3, 新游戏.
        for (int i = 0; i < 3; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitScreen(GameScreen.class, 8); // stage 0 loaded, its first dialogue open
        assertEquals("play plays track 1", 1, field("currentIndex"));
        assertEquals(Player.STARTED, ((Player) field("player")).getState());
    }

    private static Object field(String name) {
        Object value = GameHarness.field(SoundPlayer.class, null, name);
        return value instanceof Byte ? Integer.valueOf(((Byte) value).intValue()) : value;
    }
}
