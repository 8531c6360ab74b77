package com.jaldator.robot.android.parallax;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.utils.Array;

/**
 * Layers drawn behind a scene, each moving at its own ratio of the camera's motion.
 */
public class ParallaxBackground {

    private final Array<TextureRegionParallaxLayer> layers = new Array<TextureRegionParallaxLayer>();

    public void addLayers(TextureRegionParallaxLayer... layers) {
        this.layers.addAll(layers);
    }

    /**
     * Draws every layer, in the order added, with the batch already begun.
     */
    public void draw(OrthographicCamera camera, Batch batch) {
        for (TextureRegionParallaxLayer layer : layers) {
            layer.draw(camera, batch);
        }
    }
}
