// Stand-in for the Flutter engine: no engine or Dart VM runs here. It holds the shell arguments it
// was made with and the DartExecutor through which the Dart side is played.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.Arrays;
import java.util.List;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final List<String> shellArgs;

    public FlutterEngine(Context context, String[] dartVmArgs) {
        shellArgs = dartVmArgs == null ? List.of() : List.copyOf(Arrays.asList(dartVmArgs));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public List<String> getShellArgs() {
        return shellArgs;
    }
}
