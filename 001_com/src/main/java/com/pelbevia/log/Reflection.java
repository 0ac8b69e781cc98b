package com.pelbevia.log;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The caller classes on the current call stack, for JDKLogger's search of resource bundles
 * (sun.reflect.Reflection is gone since JDK 9).
 */
class Reflection {

    private Reflection() {
    }

    /** The class at the given depth of the stack, 0 being the caller of this method; null past the bottom. */
    static Class getCallerClass(int depth) {
        List<StackWalker.StackFrame> frames = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.skip(1).collect(Collectors.toList()));
        return depth < frames.size() ? frames.get(depth).getDeclaringClass() : null;
    }
}
