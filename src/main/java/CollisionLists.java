public final class CollisionLists {
    public static Sprite[][] lists;

    public CollisionLists() {
        initLists();
    }

    public static void addToList(int listIndex, Sprite item) {
        int srcPos = lists[listIndex].length;
        lists[listIndex] = Sprite.resizeArray(lists[listIndex], srcPos, 1);
        lists[listIndex][srcPos] = item;
    }

    public static void removeFromList(int listIndex, int startPos) {
        lists[listIndex] = Sprite.resizeArray(lists[listIndex], startPos, -1);
    }

    public final void removeItem(int listIndex, Sprite item) {
        int i = lists[listIndex].length;
        while (--i >= 0) {
            if (item == lists[listIndex][i]) {
                removeFromList(listIndex, i);
                break;
            }
        }
    }

    private static void initLists() {
        lists = new Sprite[12][0];
    }


    public static final boolean checkCollision(Sprite sprite1, int frame1, Sprite sprite2, int frame2) {
        if (Math.abs(sprite1.posY - sprite2.posY) < 25) {
            return RectCollision.rectsOverlap(
                sprite1.posX + sprite1.getMinX(frame1),
                sprite1.posY + sprite1.getMinY(frame1),
                sprite1.getSpanX(frame1),
                sprite1.getSpanY(frame1),
                sprite2.posX + sprite2.getMinX(frame2),
                sprite2.posY + sprite2.getMinY(frame2),
                sprite2.getSpanX(frame2),
                sprite2.getSpanY(frame2)
            );
        } else {
            return false;
        }
    }

    public static final byte[] collectCollisions(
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
        return checkCollision(sprite1, frame1, sprite2, frame2);
    }
}
