// Stand-in for the OK tracer's TracerLiteManifest, which no registry here serves: what a library
// tells the tracer about itself.
package ru.ok.tracer.manifest;

public interface TracerLiteManifest {
    String appToken();

    String namespace();

    String versionName();

    String buildUuid();
}
