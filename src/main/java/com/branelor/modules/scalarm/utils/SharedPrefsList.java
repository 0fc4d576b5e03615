/*
 * Stores a list of distinct strings in a SharedPreferences file as a size entry, keyPref +
 * "_List_size", plus one entry per element, keyPref + "_" + index. addToList reads the current
 * list through loadList, appends the item and rewrites every slot.
 */
package com.branelor.modules.scalarm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class SharedPrefsList {


    static ArrayList<String> loadList(String preferences, String keyPref, Context context) {

        final SharedPreferences prefs = context.getSharedPreferences(preferences, Context.MODE_PRIVATE);

        // A missing size defaults to 0, so an unknown key yields an empty list. A missing slot
        // adds null.
        int size = prefs.getInt(keyPref + "_List_size", 0);

        ArrayList<String> array = new ArrayList<>();

        for (int i = 0; i < size; i++) {

            array.add(prefs.getString(keyPref + "_" + i, null));

        }

        return array;
    }


    public static void addToList(String preferences, String item, String keyPref, Context context) {

        SharedPreferences.Editor editor = context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit();

        ArrayList<String> array = new ArrayList<>(loadList(preferences, keyPref, context));


        // A duplicate item returns before anything is written, so each item is stored only once.
        if (array.contains(item))
            return;

        array.add(item);

        editor.putInt(keyPref + "_List_size", array.size());

        for (int i = 0; i < array.size(); i++) {
            editor.putString(keyPref + "_" + i, array.get(i));
        }

        editor.apply();
    }
}
