/*
 * Holds one shared table from compass letters to directions. As an interface field it is
 * implicitly public static final, but the map itself is a mutable anonymous HashMap filled by an
 * instance initializer.
 */
package com.huawei.texttospeech.frontend.services.replacers.units.german.patterns;

import com.huawei.texttospeech.frontend.services.verbalizers.unit.geocords.GeoCoordsDirection;

import java.util.HashMap;
import java.util.Map;

public interface GermanGeoCoordinatesPattern {
    Map<String, GeoCoordsDirection> SYMBOL_TO_DIRECTION_MAP = new HashMap<String, GeoCoordsDirection>() {
        public static final long serialVersionUID = -1533021735017945934L;

        {
            put("N", GeoCoordsDirection.NORTH);
            put("S", GeoCoordsDirection.SOUTH);
            put("W", GeoCoordsDirection.WEST);
            // Here "O" maps to EAST, alongside "E", which differs from the French table where "O"
            // means west.
            put("O", GeoCoordsDirection.EAST);
            put("E", GeoCoordsDirection.EAST);
        }
    };
}
