/*
 * Supplies the French pieces that the shared direction-after coordinate pattern needs: a table
 * from single-letter compass symbols to directions, and a factory that builds a
 * FrenchGeoCoordsEntity from parsed degrees, minutes, seconds and direction. The verbalizer given
 * to the constructor goes both to the base class and into every entity this class creates. The two
 * overrides are hooks declared by GeoCoordinatesDirectionAfterPattern.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.french.patterns;

import com.huawei.texttospeech.frontend.services.replacers.units.commonpatterns.GeoCoordinatesDirectionAfterPattern;
import com.huawei.texttospeech.frontend.services.verbalizers.FrenchVerbalizer;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.geocords.AbstractGeoCoordsEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.geocords.FrenchGeoCoordsEntity;
import com.huawei.texttospeech.frontend.services.verbalizers.unit.geocords.GeoCoordsDirection;

import java.util.HashMap;
import java.util.Map;

/**
 * Coordinates pattern applier
 */
public class FrenchGeoCoordinatesPatternApplier extends GeoCoordinatesDirectionAfterPattern {
    /**
     * Filled once by the static block below and shared by all instances; it is a plain mutable
     * HashMap, so any change to it affects every applier.
     */
    public static final Map<String, GeoCoordsDirection> SYMBOL_TO_DIRECTION_MAP = new HashMap<>();

    /**
     * Kept here so that each entity built below uses the same French verbalizer that was handed to
     * the base class.
     */
    public final FrenchVerbalizer verbalizer;

    static {
        SYMBOL_TO_DIRECTION_MAP.put("N", GeoCoordsDirection.NORTH);
        SYMBOL_TO_DIRECTION_MAP.put("S", GeoCoordsDirection.SOUTH);
        SYMBOL_TO_DIRECTION_MAP.put("W", GeoCoordsDirection.WEST);
        // Both "W" and "O" give WEST, so either letter is accepted for west.
        SYMBOL_TO_DIRECTION_MAP.put("O", GeoCoordsDirection.WEST);
        SYMBOL_TO_DIRECTION_MAP.put("E", GeoCoordsDirection.EAST);
    }

    /**
     * Constructor
     * @param verbalizer verbalizer
     */
    public FrenchGeoCoordinatesPatternApplier(FrenchVerbalizer verbalizer) {
        super(verbalizer);
        this.verbalizer = verbalizer;
    }

    @Override
    public AbstractGeoCoordsEntity initializeGeoCoordsEntity(Integer degree, Integer minutes, Double seconds,
                                                             GeoCoordsDirection direction) {
        // Builds a new entity on each call; seconds is a Double so fractional seconds survive, and
        // values are passed through unchanged.
        return new FrenchGeoCoordsEntity(verbalizer, degree, minutes, seconds, direction);
    }

    @Override
    public Map<String, GeoCoordsDirection> symbolToDirectionMap() {
        return SYMBOL_TO_DIRECTION_MAP;
    }
}
