// Stand-in for media3-transformer's ExportResult, which no registry here serves: what an export
// produced (nothing, here).
package androidx.media3.transformer;

public final class ExportResult {
    ExportResult() {}
}
