package com.client.graphics.loaders;

import com.client.Sprite;

/** The sprites cache1/0.png, cache1/1.png and on in the sprite folder. */
public final class SpriteLoader1 {
    public static Sprite[] sprites;

    private SpriteLoader1() {}

    public static void loadSprites() {
        sprites = Sprite.loadFolder("cache1");
    }
}
