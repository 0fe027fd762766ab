package com.valterex.mobile.core;

import java.util.List;
import java.util.Map;

/**
 * The session's state, changed only by the thread inside GameSession.receive. Other threads see it
 * through snapshot().
 */
public final class GameState {
    final LocalPlayerPosition local = new LocalPlayerPosition();
    final PlayerTracker tracker = new PlayerTracker();
    /** {regionX, regionY}, null until the first map region packet. */
    int[] region;
    List<PlayerTracker.Player> players = List.of();
    /** Those of the packet just read. */
    List<WorldVisual> visuals = List.of();

    public Snapshot snapshot() {
        return new Snapshot(this);
    }

    /**
     * An immutable copy. The tracker's maps and lists are shared, since the tracker replaces them
     * rather than changing them.
     */
    public static final class Snapshot {
        /** A copy per snapshot, or null before the first region. */
        public final int[] region;
        public final LocalPlayerPosition.Position position;
        public final PlayerAppearance appearance;
        public final List<PlayerTracker.Player> players;
        public final Map<Integer, CombatVisual> combat;
        public final Map<Integer, Integer> targets;
        public final Map<Integer, ActorVisual> animations;
        public final Map<Integer, List<ActorVisual>> effects;
        public final Map<Integer, String> spoken;
        public final List<String> chats;
        public final List<WorldVisual> visuals;

        private Snapshot(GameState state) {
            PlayerTracker tracker = state.tracker;
            region = state.region == null ? null : state.region.clone();
            position = state.local.position;
            appearance = tracker.localAppearance;
            players = state.players;
            combat = tracker.combat;
            targets = tracker.targets;
            animations = tracker.animations;
            effects = tracker.effects;
            spoken = tracker.spoken;
            chats = tracker.chats();
            visuals = state.visuals;
        }
    }
}
