/*
 * Stand-in for the file-selector library's FileSelectorActivity, which no registry serves: lists
 * the folders and files under the extra initialDirectory (folders first, by name), opens a tapped
 * folder, and answers RESULT_OK with a tapped file as the Serializable extra "file". Extras:
 * allowUpNavigationAboveInitial (a ".." entry above the initial folder), showFiles, showHidden.
 */
package co.arcs.android.fileselector;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileSelectorActivity extends Activity {
    private static final String UP = "..";

    private ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<File>();
    private File initial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initial = new File(getIntent().getStringExtra("initialDirectory"));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File picked = entries.get(position);
                if (picked.isDirectory()) {
                    show(picked);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("file", picked));
                    finish();
                }
            }
        });
        setContentView(list);
        show(initial);
    }

    private void show(File folder) {
        setTitle(folder.getAbsolutePath());
        boolean showFiles = getIntent().getBooleanExtra("showFiles", true);
        boolean showHidden = getIntent().getBooleanExtra("showHidden", false);
        File[] files = folder.listFiles();
        files = files == null ? new File[0] : files;
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });

        entries.clear();
        adapter.clear();
        File parent = folder.getParentFile();
        if (parent != null && (!folder.equals(initial) || getIntent().getBooleanExtra("allowUpNavigationAboveInitial", false))) {
            entries.add(parent);
            adapter.add(UP);
        }
        for (File file : files) {
            if ((file.isHidden() && !showHidden) || (!file.isDirectory() && !showFiles)) {
                continue;
            }
            entries.add(file);
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
    }
}
