package com.valterex.mobile.core;

import java.util.ArrayList;
import java.util.List;

/** A player's recent hits and health bar. Immutable; add() returns a new value. */
public final class CombatVisual {
    public static final class Hit {
        public final int damage;
        public final int type;
        public final int source;
        /** When the hit was read, in milliseconds of now(). */
        public final long time;

        Hit(int damage, int type, int source, long time) {
            this.damage = damage;
            this.type = type;
            this.source = source;
            this.time = time;
        }
    }

    /** Oldest first, at most four. */
    public final List<Hit> hits;
    public final int health;
    public final int maximum;

    private CombatVisual(List<Hit> hits, int health, int maximum) {
        this.hits = hits;
        this.health = health;
        this.maximum = maximum;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Keeps the previous hits, if any, then the new one, dropping the oldest beyond four. Health
     * and maximum are taken as given.
     */
    public static CombatVisual add(CombatVisual previous, int damage, int type, int source, int health, int maximum, long now) {
        List<Hit> hits = new ArrayList<>(previous == null ? List.of() : previous.hits);
        hits.add(new Hit(damage, type, source, now));
        return new CombatVisual(List.copyOf(hits.subList(Math.max(0, hits.size() - 4), hits.size())), health, maximum);
    }
}
