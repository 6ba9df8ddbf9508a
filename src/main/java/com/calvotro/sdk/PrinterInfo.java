/*
 * Describes a printer and the fixed set of supported printer types. Each Type pairs a class-name
 * string with a model name, and its Category follows from whether that string ends in Order, so
 * types come in receipt and order pairs sharing one model name. The static lookups scan values()
 * linearly, and getOtherType moves between the two halves of a pair.
 */
package com.calvotro.sdk;

import com.calvotro.core.api.printers.Printer;

/**
 *    Represents a printer.
 */

public interface PrinterInfo {
    public static final String NO_IP = "0.0.0.0";
    public static final String NO_MAC = "00:00:00:00:00:00";

    enum Category {
        ORDER(1),
        RECEIPT(2);

        public final int value;
        Category(int value) {
            this.value = value;
        }

    }
    enum Type {
        STAR_TSP100_ETHERNET ("com.calvotro.engine.services.ReceiptPrinterPlugins.Star.StarTSP100Ethernet", "Star TSP100"),
        STAR_TSP100_ETHERNET_ORDER ("com.calvotro.engine.services.ReceiptPrinterPlugins.Star.StarTSP100EthernetOrder", "Star TSP100"),
        STAR_TSP100_USB ("com.calvotro.engine.services.ReceiptPrinterPlugins.Star.StarTSP100USB", "Star TSP100U"),
        STAR_TSP100_USB_ORDER ("com.calvotro.engine.services.ReceiptPrinterPlugins.Star.StarTSP100USBOrder", "Star TSP100U"),
        STAR_TSP700_ETHERNET ("com.calvotro.engine.services.ReceiptPrinterPlugins.Star.StarSP700Ethernet", "Star SP700"),
        STAR_TSP700_ETHERNET_ORDER ("com.calvotro.engine.services.ReceiptPrinterPlugins.Star.StarSP700EthernetOrder", "Star SP700"),

        ;
        public final String type;
        public final String model;

        private Type(String type, String model) {
            this.type = type;
            this.model = model;
        }

        public Category getCategory() {
            return type.endsWith("Order") ? Category.ORDER : Category.RECEIPT;
        }

        /**
         * The model alone is ambiguous because each pair shares it, so the category picks one:
         * Star SP700 with ORDER gives STAR_TSP700_ETHERNET_ORDER. Returns null when nothing
         * matches.
         */
        public static Type valueOfModel(String model, Category category) {
            for (Type type : Type.values()) {
                if (type.model.equals(model) && type.getCategory() == category) {
                    return type;
                }
            }
            return null;
        }

        public static Type valueOfType(String type) {
            for (Type t : Type.values()) {
                if (t.type.equals(type)) {
                    return t;
                }
            }
            return null;
        }

        /**
         * Tries the enum constant name first, then, if allowDeprecated, the type string; when both
         * fail the original IllegalArgumentException is rethrown, so a non-null name never yields
         * null.
         */
        public static Type valueOf(String name, boolean allowDeprecated) {
            Type result;
            try {
                result = Type.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Allow for deprecated enum names with periods
                result = null;

                if (allowDeprecated) {
                    for(Type type : Type.values()) {
                        if (type.type.equals(name)) {
                            result = type;
                            break;
                        }
                    }
                }
                if (result == null) {
                    throw e;
                }
            }
            return result;
        }

        /**
         * Builds the partner's type string by appending or removing Order, so a type ending
         * StarTSP100USB maps to the one ending StarTSP100USBOrder, STAR_TSP100_USB_ORDER; returns
         * null when no partner exists.
         */
        public static Type getOtherType(Type type) {
            String t;
            if (type.getCategory() == Category.RECEIPT) {
                t = type.type + "Order";
            } else {
                t = type.type.replace("Order", "");
            }
            return valueOfType(t);
        }
    }


    public String getName();
    public String getUuid();
    public Type getType();
    public String getModel();
    public String getIp();
    public String getMac();
    public Category getCategory();

    public Printer toPrinter();
}
