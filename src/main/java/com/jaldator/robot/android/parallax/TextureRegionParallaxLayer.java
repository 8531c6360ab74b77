package com.jaldator.robot.android.parallax;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/**
 * A texture region of the given world size, tiled over the camera's view. It moves by its
 * parallax ratio of the camera's motion and is offset by its pads.
 */
public class TextureRegionParallaxLayer {

    private final TextureRegion region;
    private final float width;
    private final float height;
    private final Vector2 parallaxRatio;
    private float padLeft;
    private float padBottom;

    public TextureRegionParallaxLayer(TextureRegion region, float width, float height, Vector2 parallaxRatio) {
        this.region = region;
        this.width = width;
        this.height = height;
        this.parallaxRatio = parallaxRatio;
    }

    public void setPadLeft(float padLeft) {
        this.padLeft = padLeft;
    }

    public void setPadBottom(float padBottom) {
        this.padBottom = padBottom;
    }

    public void draw(OrthographicCamera camera, Batch batch) {
        float viewW = camera.viewportWidth * camera.zoom;
        float viewH = camera.viewportHeight * camera.zoom;
        float left = camera.position.x - viewW / 2;
        float bottom = camera.position.y - viewH / 2;
        // The layer's origin follows the camera by (1 - ratio), so it appears to move at the ratio.
        float originX = camera.position.x * (1 - parallaxRatio.x) + padLeft;
        float originY = camera.position.y * (1 - parallaxRatio.y) + padBottom;
        float startX = originX + (float) Math.floor((left - originX) / width) * width;
        float startY = originY + (float) Math.floor((bottom - originY) / height) * height;
        for (float x = startX; x < left + viewW; x += width) {
            for (float y = startY; y < bottom + viewH; y += height) {
                batch.draw(region, x, y, width, height);
            }
        }
    }
}
