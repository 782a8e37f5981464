import static org.junit.Assert.*;

import org.junit.Test;

/** The sine table (angles in 1/64 degree: 5760 = 90 degrees, scaled by 64), the fixed-point root, the overlap rule. */
public class AnglesTest {
    @Test
    public void sineAtTheQuadrantEdgesAndInEachQuadrant() {
        // Results are scaled by 64, so 64 is 1.0 and 32 is 0.5 (sin 30 degrees).
        assertEquals(0, TrigTables.sine(0));
        assertEquals(64, TrigTables.sine(5760));
        assertEquals(0, TrigTables.sine(11520));
        assertEquals(-64, TrigTables.sine(17280));
        // 30, 150, 210, 330 degrees: one point inside each quadrant's branch
        assertEquals(32, TrigTables.sine(1920));
        assertEquals(32, TrigTables.sine(9600));
        assertEquals(-32, TrigTables.sine(13440));
        assertEquals(-32, TrigTables.sine(21120));
        // whole turns wrap, negative angles too
        assertEquals(0, TrigTables.sine(23040));
        assertEquals(-64, TrigTables.sine(-5760));
    }

    @Test
    public void squareRootHasSixFractionalBits() {
        // GameUtil.drawSparkLine takes squareRoot(d * d << 6) >> 6 as the length d
        int[] roots = { 0, 1, 3, 255, 5000 };
        // Input and result both carry 6 fractional bits: squareRoot(v) is sqrt(v * 64) rounded
        // down. n * n << 6 fits an int only up to n = 5792, which gives 2147024896.
        for (int i = 0; i < roots.length; i++) {
            int n = roots[i];
            assertEquals("root of " + n + " squared", n << 6, TrigTables.squareRoot(n * n << 6));
        }
        assertEquals("sqrt(2.0) = 90/64, rounded down", 90, TrigTables.squareRoot(2 << 6));
    }

    @Test
    public void rectanglesOverlapOnlyWhenTheySharePixels() {
        // Overlap needs shared pixels. Edges that only touch, and empty or negative sizes, never
        // count.
        assertTrue(RectCollision.rectsOverlap(0, 0, 10, 10, 5, 5, 10, 10));
        assertTrue("one inside the other", RectCollision.rectsOverlap(0, 0, 10, 10, 2, 2, 3, 3));
        // touching edges, each side: x1 + w1 == x2 and the other way round
        assertFalse("touching on the right", RectCollision.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertFalse("touching on the left", RectCollision.rectsOverlap(10, 0, 10, 10, 0, 0, 10, 10));
        assertFalse("touching below", RectCollision.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertFalse("touching above", RectCollision.rectsOverlap(0, 10, 10, 10, 0, 0, 10, 10));
        assertFalse("apart", RectCollision.rectsOverlap(0, 0, 10, 10, 20, 20, 5, 5));
        assertFalse("zero width, inside the other", RectCollision.rectsOverlap(0, 0, 10, 10, 2, 2, 0, 5));
        assertFalse("zero height, inside the other", RectCollision.rectsOverlap(2, 2, 5, 0, 0, 0, 10, 10));
        assertFalse("negative width", RectCollision.rectsOverlap(0, 0, 10, 10, 8, 2, -5, 5));
    }
}
