/*
 * Keeps two separate most-recent-first lists, addresses and phones, each capped at five entries,
 * and stores the whole object with Java serialization in a private app file. Callers add entries
 * with addToHistory and must call saveToFile to keep them; loadFromFile rebuilds the object from
 * that file.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The delivery addresses and phones the user has entered, newest first and without duplicates,
 * kept in a file in getFilesDir() for the suggestions of the delivery address screen.
 */
public class DeliveryAddressesHistory implements Serializable {

    private static final long serialVersionUID = 1L;
    private final static String FILE_NAME = "deliveryAddresses.ser";
    private final static int MAX_SIZE = 5;

    private ArrayList<String> mAddresses = new ArrayList<>();
    private ArrayList<String> mPhones = new ArrayList<>();

    public static DeliveryAddressesHistory loadFromFile(Context context) {
        // Any read failure, such as a missing file or a class mismatch, yields a new empty history
        // instead of an exception.
        try (FileInputStream in = context.openFileInput(FILE_NAME)) {
            ObjectInputStream ois = new ObjectInputStream(in);
            DeliveryAddressesHistory history = (DeliveryAddressesHistory) ois.readObject();
            ois.close();
            return history;
        } catch (ClassNotFoundException | IOException e) {
            return new DeliveryAddressesHistory();
        }
    }

    public void saveToFile(Context context) {
        // MODE_PRIVATE replaces the file's content on each save, so the file holds only the latest
        // snapshot.
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(this);
            oos.close();
        } catch (IOException e) {
            IWLogs.e("DeliveryAddressesHistory", "saveToFile: " + e);
        }
    }

    /**
     * The two lists are updated separately, so the address and phone at the same index need not
     * belong together; an empty value leaves its list unchanged.
     */
    public void addToHistory(String address, String phone) {
        addFirst(mAddresses, address);
        addFirst(mPhones, phone);
    }

    /**
     * Returns the stored list itself, so changes made by callers change the history.
     */
    public List<String> getAddresses() {
        return mAddresses;
    }

    public List<String> getPhones() {
        return mPhones;
    }

    private static void addFirst(ArrayList<String> list, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Removing before inserting at 0 moves a repeated value to the front: [A, B, C] plus B
        // gives [B, A, C].
        list.remove(value);
        list.add(0, value);
        // Trimming from the tail drops the oldest entries: with A to E stored, adding F leaves F,
        // A, B, C, D.
        while (list.size() > MAX_SIZE) {
            list.remove(list.size() - 1);
        }
    }
}
