package com.client.graphics.loaders;

import com.client.Sprite;

/** The sprites cache4/0.png, cache4/1.png and on in the sprite folder. */
public final class SpriteLoader4 {
    public static Sprite[] sprites;

    private SpriteLoader4() {}

    public static void loadSprites() {
        sprites = Sprite.loadFolder("cache4");
    }
}
