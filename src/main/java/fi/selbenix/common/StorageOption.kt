package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

/** Where downloaded data is kept: the app's internal storage or a removable SD card. */
enum class StorageOption {
    INTERNAL,
    EXTERNAL;

    companion object {
        /** The app's files folder on a mounted removable SD card, or null when there is none. */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? = context.getExternalFilesDirs(null).firstOrNull { dir ->
            dir != null && runCatching {
                Environment.isExternalStorageRemovable(dir) &&
                    Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED
            }.getOrDefault(false)
        }
    }
}
