/*
 * Lists download destinations: Downloads first, then an SD card second when StorageUtil finds one.
 * The user's pick is kept under a KeyValueUtil key. showPicker stores the chosen name, and
 * getCurrent reads it back and maps it to a list position.
 */
package com.valretro.download.api;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.valretro.common.util.Callback;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.StorageUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class StorageLocation {

    public String name;
    public String path;

    /**
     * Downloads and SDCard get the absolute path of a downloads directory; an unknown name returns
     * a location with no path, and a missing SD card returns null.
     */
    private static StorageLocation create(Context context, String name){
        StorageLocation storageLocation = new StorageLocation();
        storageLocation.name = name;

        File fileDir = null;
        switch (name){
            case "Downloads":
                fileDir = StorageUtil.getPublicDir(context, Environment.DIRECTORY_DOWNLOADS);
                break;
            case "SDCard":
                fileDir = StorageUtil.getSdCardDir(context, Environment.DIRECTORY_DOWNLOADS);
                if(fileDir == null){
                    return null;
                }
                break;
            default:
                return storageLocation;
        }

        storageLocation.path = fileDir.getAbsolutePath();
        return storageLocation;
    }

    private static List<StorageLocation> listLocations(Context context){

        List<StorageLocation> locations = new LinkedList<>();
        locations.add(create(context, "Downloads"));
        // A null SD card is left out, so the list holds one or two entries, and Downloads always
        // sits at index 0.
        StorageLocation sdCard = create(context, "SDCard");

        if(sdCard != null){
            locations.add(sdCard);
        }

        return locations;

    }

    public static StorageLocation getCurrent(Context context){
        List<StorageLocation> locations = listLocations(context);

        // With one entry the stored choice is ignored, so a saved SDCard falls back to Downloads
        // when no card is found.
        if(locations.size() == 1){
            return locations.get(0);
        }

        String value = KeyValueUtil.getString(
                "DownloadLocation_Current_Location",
                "Downloads"
        );

        if("SDCard".equals(value)){
            // Index 1 is the SD card because listLocations adds it second; any stored value other
            // than SDCard means Downloads.
            return locations.get(1);
        }else{
            return locations.get(0);
        }
    }

    public static void showPicker(Activity activity, View anchorView, Callback<String> callback){

        List<StorageLocation> locations = listLocations(activity);

        String[] items = new String[locations.size()];
        int i = 0;

        for(StorageLocation location : locations){
            items[i++] = location.name;
        }

        //2. 显示菜单
        DialogUtil.showPopupMenu(activity, anchorView, items, new DialogUtil.MenuItemClickListener() {
            @Override
            public void onItemClick(int position, String value) {
                KeyValueUtil.put("DownloadLocation_Current_Location", value);
                callback.accept(value);
            }
        });
    }


}
