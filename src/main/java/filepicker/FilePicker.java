/*
 * Builds an AlertDialog around a path line and a list, and keeps the folder being shown in
 * current. show moves the start folder to the root when it lies outside, creates the dialog, then
 * fills the list through showFolder. Each tap either opens a folder through showFolder again or
 * reports a file to the listener. The setters are meant to run before show, since show decides
 * from the mode whether a Select button exists.
 */
package filepicker;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bravolor.model.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A small file and folder chooser. It lists one folder at a time ("..", then folders, then files)
 * and never leaves the root folder. DIRECTORY_ONLY lists folders only and picks the folder shown
 * with the Select button; CUSTOM_EXTENSION also lists the files with the set extension and picks
 * the file tapped (the listener dismisses the picker once it accepts the file).
 */
public class FilePicker {

    public enum PickerMode {
        DIRECTORY_ONLY,
        CUSTOM_EXTENSION
    }

    /** Factory under the name the callers use. */
    public static final Factory Companion = new Factory();

    public static final class Factory {
        public FilePicker create(Context context) {
            return new FilePicker(context);
        }
    }

    private final Context context;
    private PickerMode mode = PickerMode.CUSTOM_EXTENSION;
    private String extension = "";
    private File root = Environment.getExternalStorageDirectory();
    private File current;
    private DirectoryPickListener listener;
    private AlertDialog dialog;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    /**
     * Holds the same order and length as the adapter's names, so a clicked list position indexes
     * straight into this list.
     */
    private final List<File> entries = new ArrayList<>();

    FilePicker(Context context) {
        this.context = context;
    }

    public void setMode(PickerMode mode) {
        this.mode = mode;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setRootDirectory(File root) {
        this.root = root;
    }

    /**
     * The start path is kept only if it lies inside the root when show runs; otherwise the picker
     * opens at the root.
     */
    public void setStartPath(String path) {
        current = new File(path);
    }

    public void setListener(DirectoryPickListener listener) {
        this.listener = listener;
    }

    /**
     * Both setters write the same listener field; the last call wins.
     */
    public void setOnSelectedListener(DirectoryPickListener listener) {
        this.listener = listener;
    }

    public void show() {
        if (current == null || !isInsideRoot(current))
            current = root;
        View view = LayoutInflater.from(context).inflate(R.layout.file_picker, null);
        pathView = view.findViewById(R.id.file_picker_path);
        ListView list = view.findViewById(R.id.file_picker_list);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onEntryClicked(entries.get(position));
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null);
        if (mode == PickerMode.DIRECTORY_ONLY) {
            builder.setPositiveButton(R.string.file_picker_select, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Reports the folder shown at the moment of the click, not a tapped row.
                    if (listener != null)
                        listener.onSelected(current, current.getName());
                }
            });
        }
        dialog = builder.create();
        dialog.show();
        // showFolder needs pathView and adapter, which exist only once the view has been built
        // above.
        showFolder(current);
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private void onEntryClicked(File file) {
        if (file.isDirectory()) {
            showFolder(file);
        } else if (listener != null) {
            listener.onSelected(file, file.getName());
        }
    }

    private boolean isInsideRoot(File file) {
        String rootPath = root.getAbsolutePath();
        String path = file.getAbsolutePath();
        // Adding the separator keeps siblings that share a prefix out: with root /sdcard,
        // /sdcard/Music is accepted but /sdcard2 is not.
        return path.equals(rootPath) || path.startsWith(rootPath + File.separator);
    }

    private void showFolder(File folder) {
        current = folder;
        pathView.setText(folder.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();
        // The .. row appears in every folder except the root itself, so moving up stops at the
        // root.
        if (!folder.equals(root) && folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
            names.add("..");
        }
        // listFiles gives null for a path that is not a readable folder; that case is shown as an
        // empty list.
        File[] files = folder.listFiles();
        if (files == null)
            files = new File[0];
        // File sorts by path name, so entries of one folder are ordered by name, case-sensitively
        // on Unix-like systems.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                entries.add(f);
                names.add(f.getName() + "/");
            }
        }
        // Files come after all folders because they are added in a second pass over the same
        // sorted array.
        if (mode == PickerMode.CUSTOM_EXTENSION) {
            for (File f : files) {
                // The extension is given without its dot and compared case-sensitively: with
                // extension dsl, a.dsl matches and a.DSL does not; an empty extension lists every
                // file.
                if (f.isFile() && (extension.isEmpty() || f.getName().endsWith("." + extension))) {
                    entries.add(f);
                    names.add(f.getName());
                }
            }
        }
        // Replaces all rows at once; the adapter then tells the list to redraw.
        adapter.clear();
        adapter.addAll(names);
    }
}
