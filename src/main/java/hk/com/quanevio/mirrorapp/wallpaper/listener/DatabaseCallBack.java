package hk.com.quanevio.mirrorapp.wallpaper.listener;

import com.lyft.android.scissors2.BitmapParams;

import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;

import java.util.ArrayList;

/**
 * Results of DBOperation, delivered on the main thread.
 */
public class DatabaseCallBack {

    public interface DatabaseInsertResult {
        void onResult(boolean result);
    }

    /**
     * The list is null when the table is empty.
     */
    public interface DatabaseQueryListTextParams {
        void returnResult(ArrayList<TextViewParams> list);
    }

    /**
     * The params are null when the table is empty.
     */
    public interface DatabaseQueryBitmapParams {
        void returnResult(BitmapParams bitmapParams);
    }
}
