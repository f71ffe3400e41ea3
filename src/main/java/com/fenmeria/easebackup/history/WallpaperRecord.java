package com.fenmeria.easebackup.history;

import android.content.Context;

import com.fenmeria.easebackup.data.DataType;
import com.fenmeria.easebackup.data.RestoreIntent;

/**
 * A backup of the wallpaper.
 */
public class WallpaperRecord extends TypedHistory {

    public WallpaperRecord(Context context) {
        super(context);
    }

    /**
     * The app has no restore for the wallpaper, so there is no request.
     */
    @Override
    public RestoreIntent createRestoreIntent() {
        return null;
    }

    @Override
    public DataType getDataType() {
        return DataType.WALLPAPER;
    }

}
