// Stand-in for the Flutter embedding's FlutterShellArgs: the engine's start arguments.
package io.flutter.embedding.engine;

import java.util.ArrayList;
import java.util.List;

public final class FlutterShellArgs {
    private final List<String> args = new ArrayList<>();

    public void add(String arg) {
        args.add(arg);
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
