/*
 * Classifies a java.sql.Types code as potentially monotonic if it is an integer, decimal, date or
 * timestamp type.
 */
package com.talrotix;

import java.sql.Types;
import java.util.Set;

public class SqlTypeUtils {

    private static final Set<Integer> MONOTONIC_NUMERIC_TYPES =
        Set.of(Types.BIGINT,
               Types.INTEGER,
               Types.SMALLINT,
               Types.TINYINT,
               Types.DECIMAL,
               Types.NUMERIC);

    private static final Set<Integer> MONOTONIC_TEMPORAL_TYPES =
        Set.of(Types.TIMESTAMP,
               Types.TIMESTAMP_WITH_TIMEZONE,
               Types.DATE);

    /**
     * Checks both fixed sets; any other code, such as VARCHAR or an unknown value, yields false.
     */
    public static boolean isPotentiallyMonotonic(int sqlType) {
        return MONOTONIC_NUMERIC_TYPES.contains(sqlType)
            || MONOTONIC_TEMPORAL_TYPES.contains(sqlType);
    }
}
