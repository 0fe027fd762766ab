package com.valterex.mobile.core;

/** An animation or graphic played on an actor: its id, its height above the ground and its delay. */
public final class ActorVisual {
    public final int id;
    public final int height;
    public final int delay;

    public ActorVisual(int id, int height, int delay) {
        this.id = id;
        this.height = height;
        this.delay = delay;
    }
}
