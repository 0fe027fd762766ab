package com.client.graphics.loaders;

import com.client.Sprite;

/** The sprites cache3/0.png, cache3/1.png and on in the sprite folder. */
public final class SpriteLoader3 {
    public static Sprite[] sprites;

    private SpriteLoader3() {}

    public static void loadSprites() {
        sprites = Sprite.loadFolder("cache3");
    }
}
