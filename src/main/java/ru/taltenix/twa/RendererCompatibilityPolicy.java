/*
 * Decides from device hardware, product and model strings whether to render with Skia instead of
 * Impeller, matching only generic emulator images unless forceImpeller is set.
 */
package ru.taltenix.twa;

import java.util.Locale;

final class RendererCompatibilityPolicy {

    private RendererCompatibilityPolicy() {
    }

    /** Skia is used only on generic emulator images (ranchu/goldfish), unless overridden. */
    static boolean useSkia(
            String hardware,
            String product,
            String model,
            boolean forceImpeller
    ) {
        if (forceImpeller) {
            return false;
        }

        String normalizedHardware = normalized(hardware);
        if (!normalizedHardware.equals("ranchu") && !normalizedHardware.equals("goldfish")) {
            return false;
        }

        String normalizedProduct = normalized(product);
        String normalizedModel = normalized(model);
        // For example, product "generic_x86" with model "Android SDK built for x86" returns true.
        return normalizedProduct.contains("generic")
                && (normalizedModel.startsWith("sdk_") || normalizedModel.contains("android sdk"));
    }

    private static String normalized(String value) {
        // Null becomes empty so it matches nothing, and Locale.ROOT keeps lowercasing independent
        // of device language.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
