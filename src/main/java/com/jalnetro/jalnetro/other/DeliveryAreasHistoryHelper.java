/*
 * Keeps a short most-recent-first history of entered postcodes in a private app file, using Java
 * serialization. Callers read the list with getPostodes and then pass it back to savePostcodes
 * with a new entry. savePostcodes updates that same list in place and rewrites the whole file.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class DeliveryAreasHistoryHelper {

    private final static String FILE_NAME = "postCodes.ser";
    private final static int MAX_SIZE = 3;

    public static ArrayList<String> getPostodes(Context context) {
        ArrayList<String> postCodes = new ArrayList<>();
        if (context != null) {
            // A missing file, as on first use, or an unreadable one lands in the catch and yields
            // an empty list. A null context also yields an empty list.
            try (FileInputStream in = context.openFileInput(FILE_NAME)) {
                ObjectInputStream ois = new ObjectInputStream(in);
                postCodes = (ArrayList<String>) ois.readObject();
                ois.close();
            } catch (ClassNotFoundException | IOException e) {
                e.printStackTrace();
                postCodes = new ArrayList<>();
            }
        }
        return postCodes;
    }

    /**
     * Does nothing if any argument is null. Write failures are only printed.
     */
    public static void savePostcodes(Context context, ArrayList<String> postCodes, String postCode) {
        if (context != null) {
            if (postCodes != null) {
                if (postCode != null) {
                    addPostcode(postCodes, postCode);
                    try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
                        ObjectOutputStream ous = new ObjectOutputStream(out);
                        ous.writeObject(postCodes);
                        ous.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Moves an existing entry to the front instead of duplicating it, and trims from the end so
     * the list holds at most 3 items. For example, adding D to [A, B, C] drops C and gives [D, A,
     * B]. Adding B to [A, B, C] removes B, leaves size 2, and gives [B, A, C].
     */
    private static void addPostcode(ArrayList<String> postCodes, String newPostcode){
        if(postCodes.isEmpty()){
            postCodes.add(newPostcode);
        } else {
            if(postCodes.contains(newPostcode)){
                postCodes.remove(newPostcode);
            }
            while (postCodes.size() >= MAX_SIZE){
                postCodes.remove(postCodes.size()-1);
            }
            postCodes.add(0, newPostcode);
        }
    }
}
