/*
 * Finds a walking route on a 104 by 104 collision grid with a breadth-first search over the four
 * straight neighbours, then keeps only its turning points and packs them into a byte payload. Both
 * find overloads and nearest run the private search, and the boolean overload first turns open and
 * closed cells into flag words. Cells are packed as x * 104 + y relative to a base, and the
 * constructor turns them into absolute coordinates. A null result means bad coordinates, a blocked
 * endpoint, an unreachable goal or more than 25 waypoints.
 */
package com.valterex.mobile.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class WalkRoute {
    public final int startX;
    public final int startY;
    public final int baseX;
    public final int baseY;
    public final int destinationX;
    public final int destinationY;

    /**
     * Built once in the constructor; payload() returns copies, so callers cannot change it.
     */
    private final byte[] payload;

    private WalkRoute(int sx, int sy, int baseX, int baseY, List<Integer> cells) {
        this.startX = sx + baseX;
        this.startY = sy + baseY;
        this.baseX = baseX;
        this.baseY = baseY;
        int first = cells.get(0), last = cells.get(cells.size() - 1),
                firstX = first / 104, firstY = first % 104;
        destinationX = last / 104 + baseX;
        destinationY = last % 104 + baseY;
        // For n cells the layout is 2n + 3 bytes: the first cell's absolute X as two bytes, an X/Y
        // offset pair from the first cell for each later cell, the first cell's absolute Y as two
        // bytes, then a zero. With base X 3200 and first X 5, the second byte is 3205 >> 8 = 12.
        payload = new byte[(cells.size() * 2) + 3];
        int i = 0;
        payload[i++] = (byte) (firstX + baseX + 128);
        payload[i++] = (byte) ((firstX + baseX) >> 8);
        for (int n = 1; n < cells.size(); n++) {
            int cell = cells.get(n);
            payload[i++] = (byte) ((cell / 104) - firstX);
            payload[i++] = (byte) ((cell % 104) - firstY);
        }
        payload[i++] = (byte) (firstY + baseY);
        payload[i++] = (byte) ((firstY + baseY) >> 8);
        payload[i] = 0;
    }

    public byte[] payload() {
        return payload.clone();
    }

    public static WalkRoute find(boolean[] openGrid, int baseX, int baseY, int startX, int startY, int targetX, int targetY) {
        if (openGrid.length != 104 * 104) throw new IllegalArgumentException("Invalid walking grid");
        int[] blocked = new int[openGrid.length];
        // Every direction mask and the endpoint check contain this flag, so closed cells can be
        // neither entered nor used as endpoints.
        for (int i = 0; i < blocked.length; i++) if (!openGrid[i]) blocked[i] = 0x200000;
        return find(blocked, baseX, baseY, startX, startY, targetX, targetY);
    }

    public static WalkRoute find(int[] blocked, int baseX, int baseY, int startX, int startY, int targetX, int targetY) {
        return find(blocked, baseX, baseY, startX, startY, targetX, targetY, false);
    }

    public static WalkRoute nearest(int[] blocked, int baseX, int baseY, int startX, int startY, int targetX, int targetY) {
        return find(blocked, baseX, baseY, startX, startY, targetX, targetY, true);
    }

    private static WalkRoute find(int[] blocked, int baseX, int baseY, int startX, int startY, int targetX, int targetY, boolean nearest) {
        if (blocked.length != 104 * 104) throw new IllegalArgumentException("Invalid collision grid");
        // The outermost row and column are excluded, so both points must lie in 1..102; asking to
        // walk to the current tile also gives null.
        if (startX < 1 || startY < 1 || startX > 102 || startY > 102
                || targetX < 1 || targetY < 1 || targetX > 102 || targetY > 102
                || (startX == targetX && startY == targetY)) return null;
        int start = startX * 104 + startY, goal = targetX * 104 + targetY;
        if (!nearest && ((blocked[start] & 0x1280100) != 0 || (blocked[goal] & 0x1280100) != 0)) return null;

        // previous doubles as the visited set: -1 means unseen, and the start points to itself so
        // that path tracing stops there. Each cell is queued at most once, so a grid-sized queue
        // cannot overflow.
        int[] previous = new int[blocked.length], queue = new int[blocked.length];
        Arrays.fill(previous, -1);
        previous[start] = start;
        int head = 0, tail = 0;
        queue[tail++] = start;
        int[] dirX = {-1, 1, 0, 0}, dirY = {0, 0, -1, 1},
                mask = {0x1280108, 0x1280180, 0x1280102, 0x1280120};
        // The search ends once the goal has a predecessor, leaving the rest of the queue
        // unexpanded.
        while (head < tail && previous[goal] < 0) {
            int current = queue[head++], cx = current / 104, cy = current % 104;
            for (int d = 0; d < 4; d++) {
                int nx = cx + dirX[d], ny = cy + dirY[d];
                if (nx < 1 || ny < 1 || nx > 102 || ny > 102) continue;
                int next = nx * 104 + ny;
                if (previous[next] >= 0 || (blocked[next] & mask[d]) != 0) continue;
                previous[next] = current;
                queue[tail++] = next;
            }
        }
        if (previous[goal] < 0 && nearest) {
            // Scans a window of up to 21 by 21 cells around the target for the reached cell, other
            // than the start, that has the smallest squared distance below 101. Ties keep the
            // first cell found in x-then-y order. For target (50,50), reached cells (52,50) with
            // cost 4 and (50,53) with cost 9 give (52,50).
            int best = 101;
            for (int x = Math.max(1, targetX - 10); x <= Math.min(102, targetX + 10); x++)
                for (int y = Math.max(1, targetY - 10); y <= Math.min(102, targetY + 10); y++) {
                    int cell = x * 104 + y, cost = (x - targetX) * (x - targetX) + (y - targetY) * (y - targetY);
                    if (cell != start && previous[cell] >= 0 && cost < best) {
                        goal = cell;
                        best = cost;
                    }
                }
        }
        if (previous[goal] < 0) return null;
        List<Integer> path = new ArrayList<>();
        for (int current = goal; current != start; current = previous[current]) path.add(current);
        Collections.reverse(path);
        // A cell is kept only when it is last or when the step out of it differs from the step
        // into it; a step is ±104 along x and ±1 along y. Going from (10,10) through (11,10),
        // (12,10) and (12,11) keeps (12,10) and (12,11).
        List<Integer> steps = new ArrayList<>();
        for (int i = 0; i < path.size(); i++)
            if (i == path.size() - 1 || path.get(i + 1) - path.get(i) != path.get(i) - (i == 0 ? start : path.get(i - 1)))
                steps.add(path.get(i));
        return steps.size() <= 25 ? new WalkRoute(startX, startY, baseX, baseY, steps) : null;
    }
}
