/*
 * Supplies the tracer library's identity through TracerLiteManifest: token, namespace and version
 * are read from BuildConfig constants, and the build id is a fixed literal.
 */
package ru.rustore.sdk.pushclient;

import ru.ok.tracer.manifest.TracerLiteManifest;

public final class TracerLibraryManifest implements TracerLiteManifest {

    @Override
    public String appToken() {
        return BuildConfig.TRACER_LIB_TOKEN;
    }

    @Override
    public String namespace() {
        return BuildConfig.LIBRARY_PACKAGE_NAME;
    }

    @Override
    public String versionName() {
        return BuildConfig.SDK_VERSION;
    }

    @Override
    public String buildUuid() {
        return "4503b610-a271-11ef-9fc0-fd04850a9543";
    }
}
