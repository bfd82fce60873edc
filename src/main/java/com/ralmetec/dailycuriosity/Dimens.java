package com.ralmetec.dailycuriosity;

/**
 * Pixel sizes of the grid screens, from density-independent values at AppConfig.scale. They are
 * computed when the class loads, so MainApplication must have set the scale by then.
 */
public class Dimens {

    /**
     * The gap each grid item keeps on all four sides: 4dp, so 8dp between neighbours.
     */
    public static final float SPACING = 4 * AppConfig.scale;
}
