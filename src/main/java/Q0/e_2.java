package Q0;

import java.io.File;
import java.util.Iterator;

/**
 * The iterator of a bottom-up file tree walk (kotlin.io.FileTreeWalk's iterator) under its shrunk
 * name. A start that does not exist gives no files.
 */
public final class e_2 extends J0.b_2 {
    private final Iterator<File> files;

    public e_2(F.l_2 walk) {
        this.files = walk.iterator();
    }

    @Override
    protected void computeNext() {
        if (files.hasNext()) {
            setNext(files.next());
        } else {
            done();
        }
    }
}
