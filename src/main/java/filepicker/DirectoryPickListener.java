package filepicker;

import java.io.File;

/** Told which file or folder the user picked in a FilePicker, and its name. */
public interface DirectoryPickListener {
    void onSelected(File file, String name);
}
