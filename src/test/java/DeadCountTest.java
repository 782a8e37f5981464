import static org.junit.Assert.*;

import org.junit.Test;

/** Rule of the dead count: it steps on every 17th frame; right soft steps it at once. */
public class DeadCountTest {
    private int count;
    private int stepTick;

    @Test
    public void countStepsEvery17FramesAndRightSoftStepsIt() throws Exception {
        GameHarness.toMenu();
        // reach stage 2 (the grabbing hands trap) quickly
        GameHarness.play(2);
        final GameScreen game = (GameScreen) GameHarness.screen();
        // the player's last 10 health points (a short fight) on the hands trap
        GameScreen.player.stats[0] = 10;
        GameScreen.player.setPosition(CollisionLists.lists[10][0].x, CollisionLists.lists[10][0].y);
        GameHarness.waitScreen(GameScreen.class, 3);

        // each step falls on a tick (GameScreen.tickCount, one per frame) that is a multiple of 17; this thread
        // may see it a few frames late, still short of the next multiple
        int now = nextStep(game);
        for (int i = 0; i < 3; i++) {
            // Each new step must land on the very next multiple of 17. That shows a 17-frame
            // period even though this thread sees it late.
            int multiple = stepTick / 17;
            assertEquals(now - 1, nextStep(game));
            assertEquals("the next step 17 frames later", multiple + 1, stepTick / 17);
            now--;
        }

        int start = GameUtil.frame;
        for (int presses = 0; !(GameHarness.screen() instanceof IntroScreen); presses++) {
            // Each press steps the count once, so reaching the cover takes fewer presses than the
            // count has left.
            assertTrue("right soft steps the count down to the cover", presses < now);
            GameHarness.press(GameHarness.SOFT_RIGHT);
        }
        // Letting the count run out takes about (now - 1) * 17 frames; from 7 that is 102.
        assertTrue("sooner than the count would run out", GameUtil.frame - start < (now - 1) * 17);
    }

    // Waits for the count to step; returns the new count, the tick it was seen at in stepTick.
    private int nextStep(final GameScreen game) {
        count = deadTimer(game);
        GameHarness.waitFor("a step of the count", new GameHarness.Condition() {
            public boolean holds() {
                boolean stepped = deadTimer(game) != count;
                stepTick = GameScreen.tickCount;
                return stepped;
            }
        }, 5000);
        return deadTimer(game);
    }

    private static int deadTimer(GameScreen game) {
        return ((Byte) GameHarness.field(GameScreen.class, game, "deadTimer")).intValue();
    }
}
