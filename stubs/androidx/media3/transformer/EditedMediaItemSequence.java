// Stand-in for media3-transformer's EditedMediaItemSequence, which no registry here serves:
// inputs played one after another.
package androidx.media3.transformer;

import java.util.ArrayList;
import java.util.List;

public final class EditedMediaItemSequence {
    final List<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(List<EditedMediaItem> editedMediaItems) {
        this.editedMediaItems = editedMediaItems;
    }

    public static EditedMediaItemSequence withAudioAndVideoFrom(List<EditedMediaItem> editedMediaItems) {
        return new EditedMediaItemSequence(new ArrayList<>(editedMediaItems));
    }
}
