/*
 * Shows the notes of one store in a two-column staggered grid and opens SCNotesActivity to create
 * or edit a note. onCreateView reads storeId and pageId from the arguments and inflates the
 * layout. onViewCreated then calls setupViews, which needs recyclerView to exist already: it
 * derives the database file name, opens the database, reads every row into Note objects and hands
 * them to the adapter. Both onResume and an editor result flagged "changed" reload the rows. The
 * notes field holds the same list the adapter was given, so a click position indexes the note that
 * was tapped.
 */
package com.branelor.modules.scnotes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branelor.BaseFragment;
import com.branelor.modules.scnotes.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class NotesFragment extends BaseFragment implements NotesAdapter.OnItemClickListener {
    
    private RecyclerView recyclerView;
    private NotesAdapter adapter;
    private List<Note> notes;
    
    private String storeId;
    private String pageId;
    private String databaseName;
    private NotesDatabase database;
    
    /**
     * Each reload sets this, but only onActivityResult clears it. A reload from onResume therefore
     * leaves it true without scrolling.
     */
    private boolean scrollToTopPending = false;
    
    private void reloadNotes() {
        // Before setupViews has run there is no adapter or database, so the reload is skipped.
        if (adapter != null) {
            notes = loadNotes();
            adapter.setNotes(notes);
            adapter.notifyDataSetChanged();
            
            scrollToTopPending = true;
        }
    }
    
    private ArrayList<Note> loadNotes() {
        ArrayList<Note> notes = new ArrayList<>();
        Cursor cursor = database.getAllNotes();
        
        // These names must match the columns returned by NotesDatabase.getAllNotes; getColumnIndex
        // returns -1 for a column that is missing.
        int idIndex = cursor.getColumnIndex("_id");
        int textIndex = cursor.getColumnIndex("text");
        int imageIndex = cursor.getColumnIndex("image");
        int dateIndex = cursor.getColumnIndex("date");
        int noteColorIndex = cursor.getColumnIndex("noteColor");
        
        try {
            // An empty table makes moveToFirst return false, and the method then returns an empty
            // list.
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(idIndex);
                    String text = cursor.getString(textIndex);
                    String path = cursor.getString(imageIndex);
                    long date = cursor.getLong(dateIndex);
                    int noteColor = cursor.getInt(noteColorIndex);
                
                    notes.add(new Note(id, text, path, date, noteColor));
                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when reading a row throws.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return notes;
    }
    
    private void buildDatabaseName() {
        // For storeId "42" the name is "notes-42.db". A null, empty or whitespace-only storeId
        // falls back to "notes.db".
        if (storeId != null && !storeId.trim().equals("")) {
            databaseName = "notes-" + storeId + ".db";
        } else {
            databaseName = "notes.db";
        }        
    }

    private void openNoteEditor() {
        Bundle extras = new Bundle();
        extras.putString("DATABASE_NAME", databaseName);
        extras.putString("storeId", storeId);
        extras.putString("PAGE_ID", pageId);
    
        Intent intent = new Intent(getContext(), SCNotesActivity.class);
        intent.putExtras(extras);
        // Request code 101 is matched in onActivityResult together with result code 100. Unlike
        // onItemClick, no "_id" is passed here.
        startActivityForResult(intent, 101);
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadNotes();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // The defaults apply only when the bundle exists but lacks the key. With no arguments
            // both fields stay null, so the database becomes "notes.db".
            storeId = args.getString("storeId", "default_id");
            pageId = args.getString("PAGE_ID", "default_pageId");
        }
        
        View view = inflater.inflate(R.layout.scnotes_notes_recycler, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.lists);

        FloatingActionButton createNoteButton = (FloatingActionButton) view.findViewById(R.id.floatingActionButtonCreateNote);
        createNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNoteEditor();
            }
        });
        
        //delete the cached note thumbnail if it exists
        if (getContext() != null) {
            // Clears the thumbnail cached for this page, at the path built by
            // ViewUtils.deleteNoteThumbnail.
            ViewUtils.deleteNoteThumbnail(getContext(), pageId);
        }
        return view;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result of 100 for request 101 carrying "changed" = true reloads the list.
        if (requestCode == 101 && resultCode == 100) {
            if (data != null) {
                boolean shouldRefreshNotesList = data.getBooleanExtra("changed", false);
                if (shouldRefreshNotesList) {
                    reloadNotes();
                    // reloadNotes has just set the flag, so the list scrolls to the first item
                    // whenever the adapter exists.
                    if (scrollToTopPending) {
                        recyclerView.scrollToPosition(0);
                        scrollToTopPending = false;
                    }
                }
            }
        }
    }
    
    @Override
    public void onItemClick(View view, int position) {
        Bundle extras = new Bundle();
        // position indexes the same list given to the adapter through setNotes in reloadNotes or
        // its constructor, so the two stay aligned.
        Note note = notes.get(position);
    
        extras.putString("DATABASE_NAME", databaseName);
        extras.putInt("POSITION", position);
        extras.putLong("_id", note.getId());
        extras.putString("storeId", storeId);
        extras.putString("PAGE_ID", pageId);

        Intent intent = new Intent(getContext(), SCNotesActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, 101);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setupViews runs before the superclass call, so the list is filled as soon as the view
        // exists.
        setupViews();
        super.onViewCreated(view, savedInstanceState);
    }
    
    public void setupViews() {
        buildDatabaseName();
        database = new NotesDatabase(getActivity(), databaseName);
        notes = loadNotes();
        adapter = new NotesAdapter(getActivity(), notes, pageId);

        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        // With no item animator, notifyDataSetChanged redraws the grid without change animations.
        recyclerView.setItemAnimator(null);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    
        setTitle(R.string.scnotes_title);
    }
}
