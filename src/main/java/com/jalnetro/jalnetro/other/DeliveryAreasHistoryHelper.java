package com.jalnetro.jalnetro.other;

import android.content.Context;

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
            try {
                ObjectInputStream ois = new ObjectInputStream(context.openFileInput(FILE_NAME));
                postCodes = (ArrayList<String>) ois.readObject();
                ois.close();
            } catch (ClassNotFoundException | IOException e) {
                e.printStackTrace();
                postCodes = new ArrayList<>();
            }
        }
        return postCodes;
    }

    public static void savePostcodes(Context context, ArrayList<String> postCodes, String postCode) {
        if (context != null) {
            if (postCodes != null) {
                if (postCode != null) {
                    addPostcode(postCodes, postCode);
                    try {
                        ObjectOutputStream ous = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
                        ous.writeObject(postCodes);
                        ous.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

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
