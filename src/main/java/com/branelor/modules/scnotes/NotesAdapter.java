/*
 * Binds a list of notes to RecyclerView cards. Each card shows the note's colour (white when none
 * is stored), the text parts of its JSON joined by line breaks, its image file from the page's
 * image folder and a locale-formatted date. The adapter holds the list it is given, and setNotes
 * only swaps that reference, so the caller must issue the notify calls that redraw the list.
 * Clicks go to one optional listener, which receives the clicked row's position at the time of the
 * click.
 */
package com.branelor.modules.scnotes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branelor.modules.scnotes.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

/**
 * NotesAdapter
 * A card per note: its colour, text, first image and date.
 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> {

    /**
     * Set through setOnItemClickListener; the position passed is the holder's adapter position
     * when the click happens.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private final String pageId;
    /**
     * Read on every bind and count, so replacing it with setNotes takes effect at the next layout
     * or notify.
     */
    private List<Note> notes;
    private OnItemClickListener listener;

    public NotesAdapter(Context context, List<Note> notes, String pageId) {
        this.context = context;
        this.notes = notes;
        this.pageId = pageId;
    }

    /**
     * Does not notify observers; the caller follows with notifyDataSetChanged or a finer notify
     * call.
     */
    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The text parts of a note's JSON, one a line.
     */
    public static String noteText(String noteData) {
        StringBuilder text = new StringBuilder();
        try {
            // The note JSON is an object whose "Note" array holds components in display order,
            // each with a "type" and either "text" or "path".
            JSONArray array = new JSONObject(noteData).getJSONArray("Note");
            for (int i = 0; i < array.length(); i++) {
                JSONObject component = array.getJSONObject(i);
                if (component.getString("type").equals("text")) {
                    // A newline goes only between text parts, so images between them leave no
                    // blank line: text "a", an image, then text "b" gives "a\nb".
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(component.getString("text"));
                }
            }
        } catch (JSONException | NullPointerException e) {
            // A malformed string, a missing key or a null noteData gives an empty string rather
            // than the text gathered so far.
            return "";
        }
        return text.toString();
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.scnotes_note_card, parent, false);
        return new NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {
        Note note = notes.get(position);
        // A stored colour of 0 counts as unset and falls back to the white resource.
        holder.itemView.setBackgroundColor(note.getNoteColor() != 0 ? note.getNoteColor() : context.getResources().getColor(R.color.scnotes_white));
        holder.textView.setText(noteText(note.getText()));
        holder.dateView.setText(DateFormat.getDateFormat(context).format(new Date(note.getDate())));

        Bitmap image = null;
        if (note.getImagePath() != null) {
            // The file name is joined onto the page's image folder; decodeFile gives null for a
            // missing or undecodable file, which hides the view below.
            image = BitmapFactory.decodeFile(ViewUtils.getImagesPath(pageId) + "/" + note.getImagePath());
        }
        // The bitmap is set even when null, so a recycled holder does not keep the previous note's
        // image.
        holder.imageView.setImageBitmap(image);
        holder.imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read at click time rather than captured at bind, so a row
                    // that moved after binding reports where it is now; it can be
                    // RecyclerView.NO_POSITION while a layout is pending.
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }

    /**
     * Looks up the card's three views once when it is inflated, so binding does not search the
     * view tree again.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textView;
        private final TextView dateView;

        NoteViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.scnotes_card_image);
            textView = (TextView) itemView.findViewById(R.id.scnotes_card_text);
            dateView = (TextView) itemView.findViewById(R.id.scnotes_card_date);
        }
    }
}
