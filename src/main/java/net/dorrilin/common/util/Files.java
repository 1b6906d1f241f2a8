package net.dorrilin.common.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.dorrilin.common.PLUtil;

/**
 * File helpers.
 */
public final class Files {
    private Files() {
    }

    public static byte[] toByteArray(File file) throws IOException {
        // The buffer is sized from the length at this moment. readFully throws EOFException if the
        // file is shorter by the time it is read.
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            // Closed even when the read throws.
            in.close();
        }
        return data;
    }

    public static void write(byte[] data, File to) throws IOException {
        FileOutputStream out = new FileOutputStream(to);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Moves a file: a rename when possible, otherwise a copy followed by deleting the source. If
     * the source cannot be deleted, the copy is removed again and an IOException is thrown.
     */
    public static void move(File from, File to) throws IOException {
        // Rejected before anything is touched, since the copy-then-delete fallback would otherwise
        // delete the only copy.
        if (from.equals(to)) {
            throw new IllegalArgumentException("Source " + from + " and destination " + to + " must be different");
        }
        // renameTo fails, for example, across file systems. The copy then stands in for it.
        if (!from.renameTo(to)) {
            if (!PLUtil.copyFile(from, to)) {
                throw new IOException("Unable to copy " + from + " to " + to);
            }
            if (!from.delete()) {
                // The copy is removed so the file does not exist in two places. If that also
                // fails, both remain and the message names the destination.
                if (!to.delete()) {
                    throw new IOException("Unable to delete " + to);
                }
                throw new IOException("Unable to delete " + from);
            }
        }
    }
}
