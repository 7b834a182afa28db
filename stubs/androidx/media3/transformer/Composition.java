// Stand-in for media3-transformer's Composition, which no registry here serves: what an export
// reads and how it edits it.
package androidx.media3.transformer;

import java.util.Arrays;
import java.util.List;

public final class Composition {
    final List<EditedMediaItemSequence> sequences;
    final Effects effects;
    final boolean transmuxVideo;

    private Composition(List<EditedMediaItemSequence> sequences, Effects effects, boolean transmuxVideo) {
        this.sequences = sequences;
        this.effects = effects;
        this.transmuxVideo = transmuxVideo;
    }

    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences;
        private Effects effects;
        private boolean transmuxVideo;

        /**
         * This stub accepts an empty list of sequences, whereas media3's builder throws
         * IllegalArgumentException for it.
         */
        public Builder(EditedMediaItemSequence... sequences) {
            this.sequences = Arrays.asList(sequences.clone());
        }

        public Builder setTransmuxVideo(boolean transmuxVideo) {
            this.transmuxVideo = transmuxVideo;
            return this;
        }

        public Builder setEffects(Effects effects) {
            this.effects = effects;
            return this;
        }

        public Composition build() {
            return new Composition(sequences, effects, transmuxVideo);
        }
    }
}
