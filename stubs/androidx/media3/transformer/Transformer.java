// Stand-in for media3-transformer's Transformer, which no registry here serves. Transcoding needs
// a device's encoders, so start reports an ExportException to the listeners on the main looper;
// cancel before that report stops it.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();
        private String videoMimeType;
        private String audioMimeType;

        /**
         * The context is ignored in this stub, whereas media3's builder keeps it for the
         * Transformer it builds.
         */
        public Builder(Context context) {}

        public Builder setVideoMimeType(String videoMimeType) {
            this.videoMimeType = videoMimeType;
            return this;
        }

        public Builder setAudioMimeType(String audioMimeType) {
            this.audioMimeType = audioMimeType;
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(new ArrayList<>(listeners), videoMimeType, audioMimeType);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners;
    private final String videoMimeType;
    private final String audioMimeType;
    private Runnable pendingReport;

    private Transformer(List<Listener> listeners, String videoMimeType, String audioMimeType) {
        this.listeners = listeners;
        this.videoMimeType = videoMimeType;
        this.audioMimeType = audioMimeType;
    }

    /**
     * This stub takes start and cancel from any thread, whereas media3 throws
     * IllegalStateException when they are called off the Transformer's application thread.
     */
    public synchronized void start(Composition composition, String path) {
        if (pendingReport != null) {
            throw new IllegalStateException("An export is already in progress");
        }
        ExportException error = new ExportException(
                "No encoders for " + videoMimeType + " / " + audioMimeType + " are available here");
        Runnable report = new Runnable() {
            @Override
            public void run() {
                synchronized (Transformer.this) {
                    if (pendingReport != this) return;
                    pendingReport = null;
                }
                for (Listener listener : listeners) {
                    listener.onError(composition, new ExportResult(), error);
                }
            }
        };
        pendingReport = report;
        handler.post(report);
    }

    public synchronized void cancel() {
        if (pendingReport != null) {
            handler.removeCallbacks(pendingReport);
            pendingReport = null;
        }
    }
}
