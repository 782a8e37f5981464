/**
 * Keeps twelve static sprite lists and tests sprites against one another for overlap. Lists grow
 * and shrink one slot at a time through Sprite.resizeArray. collides first rejects any pair whose
 * y positions differ by 25 or more, then compares each sprite's bounding rectangle for its frame,
 * offset by the sprite's position. findCollisions walks the candidates from last to first and
 * prepends each hit, so the returned indices come out ascending. With returnFirstOnly it stops at
 * the highest-index hit. The constructor resets every list to empty, and the static methods assume
 * that has already happened.
 */
public final class CollisionLists {
    public static Sprite[][] lists;

    public CollisionLists() {
        initLists();
    }

    public static void add(int listIndex, Sprite item) {
        // The old length is the slot that a one-element growth opens, so the new sprite lands at
        // the end.
        int srcPos = lists[listIndex].length;
        lists[listIndex] = Sprite.resizeArray(lists[listIndex], srcPos, 1);
        lists[listIndex][srcPos] = item;
    }

    public static void removeAt(int listIndex, int startPos) {
        lists[listIndex] = Sprite.resizeArray(lists[listIndex], startPos, -1);
    }

    public final void removeSprite(int listIndex, Sprite item) {
        int i = lists[listIndex].length;
        // Scanning runs from the end and stops at the first match, so only the last copy of a
        // duplicated sprite is removed.
        while (--i >= 0) {
            if (item == lists[listIndex][i]) {
                removeAt(listIndex, i);
                break;
            }
        }
    }

    private static void initLists() {
        lists = new Sprite[12][0];
    }


    public static final boolean collides(Sprite sprite1, int frame1, Sprite sprite2, int frame2) {
        if (Math.abs(sprite1.y - sprite2.y) < 25) {
            return RectCollision.rectsOverlap(
                sprite1.x + sprite1.getMinX(frame1),
                sprite1.y + sprite1.getMinY(frame1),
                sprite1.getSpanX(frame1),
                sprite1.getSpanY(frame1),
                sprite2.x + sprite2.getMinX(frame2),
                sprite2.y + sprite2.getMinY(frame2),
                sprite2.getSpanX(frame2),
                sprite2.getSpanY(frame2)
            );
        } else {
            return false;
        }
    }

    public static final byte[] findCollisions(
            Sprite targetSprite, int targetFrame, Sprite[] candidates, int candidateFrame, boolean returnFirstOnly) {

        byte[] collisions = new byte[0];
        int i = candidates.length;
        // The index is kept in byte range.
        while ((i = (byte) (i - 1)) >= 0) {
            if (isColliding(targetSprite, targetFrame, candidates[i], candidateFrame)) {
                collisions = GameUtil.insertBytes(collisions, 0, 1);
                collisions[0] = (byte) i;
                if (returnFirstOnly) {
                    return collisions;
                }
            }
        }
        return collisions;
    }

    private static boolean isColliding(Sprite sprite1, int frame1, Sprite sprite2, int frame2) {
        return collides(sprite1, frame1, sprite2, frame2);
    }
}
