package com.client.graphics.loaders;

import com.client.Sprite;

/** The sprites cache2/0.png, cache2/1.png and on in the sprite folder. */
public final class SpriteLoader2 {
    public static Sprite[] sprites;

    private SpriteLoader2() {}

    public static void loadSprites() {
        sprites = Sprite.loadFolder("cache2");
    }
}
