/*
 * Holds one parsed scale reading, built only through Builder. The weight text is parsed to a
 * double, the unit text is matched to a Unit, and the status flags are stored as given. Getters
 * derive values: the weight turns negative when under capacity and not zero, and a zero reading
 * counts as stable. equals compares these derived values rather than the raw fields.
 */
package com.calvotro.scale;

public class ScaleWeight {

    private double weight;
    private Unit unit;
    private boolean stable;
    private boolean motion;
    private boolean zero;
    private boolean underCapacity;
    private boolean overCapacity;

    private ScaleWeight(Builder builder) {
        // Throws NumberFormatException for text that is not a number, so build can fail;
        // surrounding spaces are allowed because parseDouble trims them.
        weight = Double.parseDouble(builder.weightStr);
        setUnits(builder.unitStr);
        stable = builder.stable;

        motion = builder.motion;
        zero = builder.zero;
        underCapacity = builder.underCapacity;
        overCapacity = builder.overCapacity;
    }

    /**
     * Under capacity flips the sign: a stored 1.25 with underCapacity true and zero false gives
     * -1.25, while a zero reading keeps its stored sign.
     */
    public double getWeight() {
        if (isScaleUnderCapacity() && !isScaleZero()) {
            return -weight;
        } else {
            return weight;
        }
    }

    public Unit getUnits() {
        return unit;
    }


    /**
     * Exact, case-sensitive match on the two-character text: "KG" gives KG and "G " gives G, but
     * "kg" matches nothing. With no match, unit keeps its previous value, which is null on a new
     * reading.
     */
    public void setUnits(String unitStr) {
        for (Unit unit : Unit.values()) {
            if (unitStr.equals(unit.getUnitString())) {
                this.unit = unit;
            }
        }
    }

    public boolean isScaleStable() {
        // A zero reading counts as stable even when its stable flag is false.
        if (stable || isScaleZero()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isScaleInMotion() {
        return motion;
    }

    public boolean isScaleZero() {
        return zero;
    }

    public boolean isScaleUnderCapacity() {
        return underCapacity;
    }

    public boolean isScaleOverCapacity() {
        return overCapacity;
    }

    /**
     * Compares signed weight, units, stable, zero and the capacity flags; motion is ignored, and
     * null gives false.
     */
    public boolean equals(ScaleWeight compare) {
        // This overloads rather than overrides Object.equals, so it runs only when the argument's
        // static type is ScaleWeight. Weights are compared with ==, so they must match exactly.
        if (compare != null &&
                compare.getWeight() == getWeight() &&
                compare.getUnits() == getUnits() &&
                compare.isScaleStable() == isScaleStable() &&
                compare.isScaleZero() == isScaleZero() &&
                compare.isScaleUnderCapacity() == isScaleUnderCapacity() &&
                compare.isScaleOverCapacity() == isScaleOverCapacity()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // The unit part is left out when no unit matched.
        return "Weght: " + getWeight() + (unit == null ? "" : unit.getShortName()) + "   Stable: " + isScaleStable() +
                "   Motion: " + isScaleInMotion() + "   Zero: " + isScaleZero() + "   Under: " +
                isScaleUnderCapacity() + "   Over: " + isScaleOverCapacity();
    }

    /**
     * Each unit carries a display name, the abbreviation used by toString, and the two-character
     * text the scale sends; G's text ends in a space to fill both characters.
     */
    public enum Unit {
        G("Grams", "g", "G "),
        KG("Kilogram", "kg", "KG"),
        OZ("Ounces", "oz", "OZ"),
        LB("Pounds", "lb", "LB"),;

        private String name;
        private String nameAbbreviation;
        private String unitString;

        Unit(String name, String nameAbbreviation, String unitString) {
            this.name = name;
            this.nameAbbreviation = nameAbbreviation;
            this.unitString = unitString;
        }

        public String getFullName() {
            return name;
        }

        public String getShortName() {
            return nameAbbreviation;
        }

        public String getUnitString() {
            return unitString;
        }
    }

    /**
     * Unset flags default to false, but weight and unit text must both be set, because the
     * constructor parses both and fails on null.
     */
    public static class Builder {
        private String weightStr;
        private String unitStr;
        private boolean stable;
        private boolean motion;
        private boolean zero;
        private boolean underCapacity;
        private boolean overCapacity;

        public Builder weightStr(String weight) {
            this.weightStr = weight;
            return this;
        }

        public Builder unitStr(String unit) {
            this.unitStr = unit;
            return this;
        }

        public Builder stable(boolean b) {
            this.stable = b;
            return this;
        }

        public Builder motion(boolean b) {
            this.motion = b;
            return this;
        }

        public Builder zero(boolean b) {
            this.zero = b;
            return this;
        }

        public Builder underCapacity(boolean b) {
            this.underCapacity = b;
            return this;
        }

        public Builder overCapacity(boolean b) {
            this.overCapacity = b;
            return this;
        }

        /**
         * Parsing happens here, so bad weight text throws at build time rather than later.
         */
        public ScaleWeight build() {
            return new ScaleWeight(this);
        }
    }
}
