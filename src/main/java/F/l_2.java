package F;

import java.io.File;
import java.util.Iterator;

import kotlin.io.FilesKt;

/**
 * kotlin.io.FileTreeWalk (bottom-up) under its shrunk name: every file and directory under start,
 * start included, each directory after its contents, as File.walkBottomUp() gives them.
 */
public final class l_2 implements Iterable<File> {
    public final File start;

    public l_2(File start) {
        this.start = start;
    }

    @Override
    public Iterator<File> iterator() {
        return FilesKt.walkBottomUp(start).iterator();
    }
}
