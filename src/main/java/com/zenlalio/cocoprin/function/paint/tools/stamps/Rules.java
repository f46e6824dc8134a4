/*
 * Enumerations naming the options stamp tools choose between for colour, pattern splitting,
 * direction, rotation, scale and placement. ScaleRule and TransRule are looked up by name from
 * upper-cased string resources through Enum.valueOf, so their constant names must match those
 * resource values.
 */
package com.zenlalio.cocoprin.function.paint.tools.stamps;

public class Rules {
    public enum ColorRule {
        NATURAL(),
        ADDITIVE_MIXING(),
        SUBTRACTIVE_MIXING(),
        NEGATIVE()
    }

    public enum PatternRule {
        NO_SPLIT(),
        LOAD_AS_HORIZONTAL(),
        LOAD_AS_VERTICAL()
    }

    public enum Direction {
        RIGHT(), TOP(), LEFT(), BOTTOM()
    }

    public enum RotateRule {
        FACING_TOUCH_TRAJECTORY(),
        ALTERNATE(),
        BY_DEVICE_ROTATION(),
        ABSOLUTE(),
        FACING_CENTER_OF_VIEW()
    }

    public enum ScaleRule {
        CERTAIN(),
        ALTERNATE()
    }

    public enum TransRule {
        JUST_ON_FLICKPATH(),
        ALTERNATE()
    }
}
