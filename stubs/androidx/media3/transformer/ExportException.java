// Stand-in for media3-transformer's ExportException, which no registry here serves: why an
// export failed.
package androidx.media3.transformer;

public final class ExportException extends Exception {
    ExportException(String message) {
        super(message);
    }
}
