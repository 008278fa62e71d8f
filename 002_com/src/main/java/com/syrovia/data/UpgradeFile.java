/*
 * Reads an upgrade file from a filesystem path into hardwareFlags and a single package chain. load
 * returns NotFound when the path is not a regular file. Otherwise it reads the first four bytes as
 * one big-endian int and appends the rest to the chain in order, as consecutive blocks. packages
 * is replaced only after every block was accepted, so a failed load keeps the previous chain.
 * hardwareFlags may already hold the new value by then.
 */
package com.syrovia.data;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A firmware upgrade file: the printer's hardware flags as a 4-byte big-endian word, then the
 * upgrade packages as they go to the printer. load puts them into one package chain, in blocks of
 * at most 1000 bytes so that they fit the printer's buffer one by one.
 */
public final class UpgradeFile {
    public enum LoadResult {
        Success, NotFound, Invalid
    }

    public int hardwareFlags;
    public final List<PackageBuffer.PackageChain> packages = new ArrayList<>();

    /**
     * @param context unused; the path is read as a plain file
     */
    public LoadResult load(Context context, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return LoadResult.NotFound;
        }
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            // A file of four bytes or fewer has no payload and is Invalid. For example, a
            // 2504-byte file gives 2500 payload bytes, appended as blocks of 1000, 1000 and 500.
            int length = (int) file.length() - 4;
            if (length <= 0) {
                return LoadResult.Invalid;
            }
            hardwareFlags = input.readInt();
            byte[] data = new byte[length];
            input.readFully(data);
            PackageBuffer.PackageChain chain = new PackageBuffer.PackageChain();
            for (int offset = 0; offset < length; offset += 1000) {
                byte[] block = Arrays.copyOfRange(data, offset, Math.min(length, offset + 1000));
                if (!chain.append(block)) {
                    return LoadResult.Invalid;
                }
            }
            packages.clear();
            packages.add(chain);
            return LoadResult.Success;
        } catch (IOException e) {
            e.printStackTrace();
            return LoadResult.Invalid;
        }
    }
}
