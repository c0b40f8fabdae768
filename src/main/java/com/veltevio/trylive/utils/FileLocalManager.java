package com.veltevio.trylive.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FileLocalManager is a class with static functions to handler the local storage.
 */
public class FileLocalManager {
    /**
     * Copy the directory from the src (Assets) to the dst (Local Strorage).
     * <p>
     *    The function is able to copy a hierarchy directory.
     *    If dst folder doesn't exist, it will be created.
     * </p>
     * @param assetManager Assets Manager from the context (ex: getResources().getAssets() in an Activity).
     * @param src Path of the directory or file in the assets folder (start with "/).
     * @param dst Path of the directory or file in the local storage (start with "/data/data/<my.package.name>/files/").
     */
    public static void copyDirectoryFromAssetsToLocalStorage(AssetManager assetManager, String src, String dst)
    {
        String[] files = null;
        try
        {
            // An asset directory lists its entries; a plain file lists none, which is how files
            // are told apart from directories.
            files = assetManager.list(src);
        }
        catch (IOException e)
        {
            Logger.LogError("Failed to get asset file list : " + src);
            return;
        }

        //Is it a directory ?
        if(files.length == 0){
            // the current "File" is a simple file, not directory
            try
            {
                InputStream in = assetManager.open(src);
                File currentDstFile = new File(dst);

                // FileOutputStream also creates the file, so a failed createNewFile only logs.
                if(!currentDstFile.exists())
                {
                    if(!currentDstFile.createNewFile())
                        Logger.LogError("Failed to create the new file : " + dst);
                }

                OutputStream out = new FileOutputStream(currentDstFile);
                copyFile(in, out);
                out.close();
                in.close();
            }
            catch (IOException e)
            {
                Logger.LogError("IOException on open file : " + src + " or : " + dst);
            }
        }
        //Is it a folder?
        else
        {
            // the current "File" is a directory
            // Create the current folder in the local storage
            File dirDST = new File(dst);

            // mkdirs creates any missing parents as well.
            if(!dirDST.exists())
                dirDST.mkdirs();
            //Parse the assets folder files to copy them into the local storage
            for(String filename : files)
            {
                //"/" is the limiter of the folders. We use it to construct the path. On Android it's the same for all the OS.
                copyDirectoryFromAssetsToLocalStorage(assetManager, src + "/" + filename , dst + "/" + filename);
            }
        }
    }

    public static void copyFile(InputStream input, OutputStream output) throws IOException
    {
        // Copies until end of stream; neither stream is closed here, which is left to the caller.
        byte[] buffer = new byte[4096];
        int read;
        while((read = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, read);
        }
    }

    public static String getDirectoryPathFromCompletePath(String completePath)
    {
        // Accepts either separator; e.g. "a/b\\c.txt" gives "a/b" and no separator gives "".
        int id = Math.max(completePath.lastIndexOf("/"), completePath.lastIndexOf("\\"));
        return (id == -1) ? "" : completePath.substring(0, id);
    }

    public static String getFileNameFromCompletePath(String completePath)
    {
        int id = Math.max(completePath.lastIndexOf("/"), completePath.lastIndexOf("\\"));
        // e.g. "a/b/c.txt" gives "c.txt"; a path without separator is returned as is.
        return (id != -1) ? completePath.substring(id+1, completePath.length()) : completePath;
    }

    /**
     * Recursive function to remove a file or a folder structure.
     * @param pathToRemove can be a file or a directory
     */
    public static void deleteFile(String pathToRemove)
    {
        File f = new File(pathToRemove);
        deleteFile(f);
    }

    public static void deleteFile(File f)
    {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (f.isDirectory())
        {
            for (File c : f.listFiles())
            {
                deleteFile(c);
            }
        }
        f.delete();
    }
}
