/*
 * Holds one note row as loaded from the notes database. The package-private constructor sets every
 * field once and only getters are exposed, so code outside this package can read notes but not
 * build or change them.
 */
package com.branelor.modules.scnotes;

public class Note {
    private long id;
    private long date;
    private String text;
    private int noteColor;
    private String imagePath;
    
    Note(long id, String text, String imagePath, long date, int noteColor) {
        this.id = id;
        this.text = text;
        this.imagePath = imagePath;
        this.date = date;
        this.noteColor = noteColor;
    }
    
    public long getId() {
        return id;
    }
    
    public long getDate() {
        return date;
    }
    
    public String getImagePath() {
        return imagePath;
    }
    
    public String getText() {
        return text;
    }
    
    public int getNoteColor() {
        return noteColor;
    }
    
    @Override
    public String toString() {
        // Only the id and image path are printed; the text, date and colour are left out.
        return "id =>'" + getId() + "' imagePath=>'" + getImagePath() + "';";
    }
}
