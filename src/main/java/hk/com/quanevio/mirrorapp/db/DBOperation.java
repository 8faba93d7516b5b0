/*
 * Saves and restores two kinds of editing state in SQLite through DBHelper: a list of text view
 * settings stored as TextViewParams rows, and one cropped-bitmap setting stored as a BitmapParams
 * row. Each public operation builds an RxJava Observable whose body runs on the io scheduler,
 * opens its own DBHelper and database, and closes that database when done. The result then goes to
 * a DatabaseCallBack on the Android main thread. The insert methods delete the whole table and
 * write the new rows inside one transaction, so a save replaces what was stored. The query methods
 * rebuild objects by column name and emit null for an empty table.
 */
package hk.com.quanevio.mirrorapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.util.Log;

import com.lyft.android.scissors2.BitmapParams;
import com.lyft.android.scissors2.CropView;

import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;
import hk.com.quanevio.mirrorapp.wallpaper.listener.DatabaseCallBack;

import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DBOperation
{
    private static final String TAG = "DBOperation";
    private static Object obj = new Object();

    /**
     * 创建表
     */
    public final static String TEXT_PARAMS_TABLE_NAME = "text_params_table_name";
    /**
     * These column names are shared by the CREATE string, the insert ContentValues and the query
     * reads. Queries look columns up by name with getColumnIndex, which returns -1 for a name the
     * table lacks, so a rename must be made in all three places at once.
     */
    private final static String TEXT_PARAMS_CONTENT = "text_params_content";
    private final static String TEXT_PARAMS_TAG = "text_params_tag";
    private final static String TEXT_PARAMS_TEXTSIZE = "text_params_textsize";
    private final static String TEXT_PARAMS_TEXTSIZE_MAX = "text_params_textsize_max";
    private final static String TEXT_PARAMS_WIDTH = "text_params_width";
    private final static String TEXT_PARAMS_HEIGHT = "text_params_height";
    private final static String TEXT_PARAMS_COLOR = "text_params_color";
    private final static String TEXT_PARAMS_COLOR_STYLE = "text_params_color_style";
    private final static String TEXT_PARAMS_X = "text_params_x";
    private final static String TEXT_PARAMS_Y = "text_params_y";
    private final static String TEXT_PARAMS_LINE = "text_params_line";
    private final static String TEXT_PARAMS_ITALIC = "text_params_italic";
    private final static String TEXT_PARAMS_BOLD = "text_params_bold";
    private final static String TEXT_PARAMS_RECT_LEFT = "text_params_rect_left";
    private final static String TEXT_PARAMS_RECT_TOP = "text_params_rect_top";
    private final static String TEXT_PARAMS_RECT_RIGHT = "text_params_rect_right";
    private final static String TEXT_PARAMS_RECT_BOTTOM = "text_params_rect_bottom";
    private final static String TEXT_PARAMS_ROTATION = "text_params_rotation";
    private final static String TEXT_PARAMS_SCALE = "text_params_scale";
    /**
     * IF NOT EXISTS makes the statement harmless to run when the table already exists. The three
     * font flags are stored as 0 or 1 integers and the rect as four integer edges. Column order
     * here does not matter, because every read goes by name.
     */
    public static final String CREATE_TEXT_PARAMS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TEXT_PARAMS_TABLE_NAME + " ( "
            + TEXT_PARAMS_ROTATION + " float, "
            + TEXT_PARAMS_SCALE + " float, "
            + TEXT_PARAMS_CONTENT + " text, "
            + TEXT_PARAMS_TAG + " text, "
            + TEXT_PARAMS_TEXTSIZE + " float, "
            + TEXT_PARAMS_TEXTSIZE_MAX + " float, "
            + TEXT_PARAMS_WIDTH + " integer, "
            + TEXT_PARAMS_HEIGHT + " integer, "
            + TEXT_PARAMS_COLOR + " integer, "
            + TEXT_PARAMS_COLOR_STYLE + " integer, "
            + TEXT_PARAMS_X + " float, "
            + TEXT_PARAMS_Y + " float, "
            + TEXT_PARAMS_RECT_LEFT + " integer, "
            + TEXT_PARAMS_RECT_TOP + " integer, "
            + TEXT_PARAMS_RECT_RIGHT + " integer, "
            + TEXT_PARAMS_RECT_BOTTOM + " integer, "
            + TEXT_PARAMS_LINE + " integer, "
            + TEXT_PARAMS_ITALIC + " integer, "
            + TEXT_PARAMS_BOLD + " integer"
            + ")";

    /**
     * --------------------------------------------------------------------
     * 创建表
     */
    public final static String BITMAP_MATRIX_PARAMS_TABLE_NAME = "bitmap_matrix_params_table_name";
    /**
     * Columns for the bitmap record. The position columns are declared integer but are written and
     * read as floats. SQLite's integer affinity keeps a fractional value such as 12.5 as a real,
     * while 12.0 is stored as 12 and read back as 12.0.
     */
    private final static String BITMAP_MATRIX_POSITION_X = "bitmap_matrix_params_position_x";
    private final static String BITMAP_MATRIX_POSITION_Y = "bitmap_matrix_params_position_y";
    private final static String BITMAP_MATRIX_SCALE = "bitmap_matrix_scale";
    private final static String BITMAP_MATRIX_MINIMUM_SCALE = "bitmap_matrix_minimum_scale";
    private final static String BITMAP_MATRIX_MIDDLE_SCALE = "bitmap_matrix_middle_scale";
    private final static String BITMAP_MATRIX_MAXIMUM_SCALE = "bitmap_matrix_maximum_scale";
    private final static String BITMAP_PARAMS_VERTICAL_LIMIT = "bitmap_params_vertical_limit";
    private final static String BITMAP_PARAMS_HORIZONTAL_LIMIT = "bitmap_params_horizontal_limit";
    private final static String BITMAP_PARAMS_BITMAP_WIDTH = "bitmap_params_bitmap_width";
    private final static String BITMAP_PARAMS_BITMAP_HEIGHT = "bitmap_params_bitmap_height";
    public final static String BITMAP_PARAMS_ORIGINAL_BITMAP_WIDTH = "bitmap_params_original_bitmap_width";
    public final static String BITMAP_PARAMS_ORIGINAL_BITMAP_HEIGHT = "bitmap_params_original_bitmap_height";
    public final static String BITMAP_IMAGE_SCALE_TYPE = "bitmap_image_scale_type";
    private final static String BITMAP_ROTATE_DEGREE = "bitmap_rotate_degree";
    private final static String BITMAP_BLUR_DEGREE = "bitmap_blur_degree";
    /**
     * insertBitmapMatrixParams clears this table before its insert, so after a save it holds at
     * most one row, and queryCroppedBitmapMatrixParams reads only the first row.
     */
    public static final String CREATE_BITMAP_MATRIX_PARAMS_TABLE = "CREATE TABLE IF NOT EXISTS "
            + BITMAP_MATRIX_PARAMS_TABLE_NAME + " ( "
            + BITMAP_MATRIX_POSITION_X + " integer, "
            + BITMAP_MATRIX_POSITION_Y + " integer, "
            + BITMAP_IMAGE_SCALE_TYPE + " integer, "
            + BITMAP_MATRIX_SCALE + " float, "
            + BITMAP_MATRIX_MINIMUM_SCALE + " float, "
            + BITMAP_MATRIX_MIDDLE_SCALE + " float, "
            + BITMAP_MATRIX_MAXIMUM_SCALE + " float, "
            + BITMAP_PARAMS_VERTICAL_LIMIT + " float, "
            + BITMAP_PARAMS_HORIZONTAL_LIMIT + " float, "
            + BITMAP_PARAMS_BITMAP_WIDTH + " integer, "
            + BITMAP_PARAMS_BITMAP_HEIGHT + " integer, "
            + BITMAP_PARAMS_ORIGINAL_BITMAP_WIDTH + " integer, "
            + BITMAP_PARAMS_ORIGINAL_BITMAP_HEIGHT + " integer, "
            + BITMAP_ROTATE_DEGREE + " integer, "
            + BITMAP_BLUR_DEGREE + " integer "
            + ") ";

    /**
     * 添加字段
     */
    public static String alterTableAddField(String tableName, String fieldName) {
        // Returns SQL text only; the caller must run it. Both names are joined in unquoted, so
        // they must be plain identifiers. NOT NULL with default 0 fills the new column with 0 on
        // existing rows; for example, alterTableAddField("t", "c") gives ALTER TABLE t ADD COLUMN
        // c INTEGER(1) NOT NULL default 0.
        return "ALTER TABLE " + tableName
                + " ADD COLUMN " + fieldName + " INTEGER(1) NOT NULL default 0";
    }

    /**
     * 清空表
     */
    public static void deleteListTextParams(final Context context, final DatabaseCallBack.DatabaseInsertResult callBack){
        // subscribeOn and observeOn below put the Observable body on an io thread and the Observer
        // on the main thread, so this method returns before the delete runs.
        Log.v(TAG, "deleteListTextParams");
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                SQLiteDatabase db = null;
                int lRow = -1;
                try {
                    // A new DBHelper is made on each call. The database opened from it is closed
                    // in finally, so nothing stays open between calls.
                    DBHelper dbHelper = new DBHelper(context);
                    // getReadableDatabase normally returns the same writable database as
                    // getWritableDatabase, which the delete needs; it falls back to read-only only
                    // when the database cannot be opened for writing.
                    db = dbHelper.getReadableDatabase();
                    // A null where clause deletes all rows. delete returns a count of zero or
                    // more, so any delete that returns yields true. A delete that throws goes to
                    // the catch, which emits nothing, so the callback is never called.
                    lRow = db.delete(TEXT_PARAMS_TABLE_NAME, null, null);
                    Log.v(TAG, "delete_" + TEXT_PARAMS_TABLE_NAME + "_row:" + lRow);
                    if (lRow > -1) {
                        subscriber.onNext(true);
                    }else {
                        subscriber.onNext(false);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    // Runs on both success and failure; db is null only when opening the database
                    // threw.
                    if (db != null){
                        db.close();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        // This is the only path to the callback, and it runs on the main thread
                        // with the value emitted above.
                        callBack.onResult(aBoolean);
                    }
                });
    }

    /**
     * 清空表
     */
    public static void deleteBitmapParams(final Context context, final DatabaseCallBack.DatabaseInsertResult callBack){
        Log.v(TAG, "deleteBitmapParams");
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                SQLiteDatabase db = null;
                int lRow = -1;
                try {
                    DBHelper dbHelper = new DBHelper(context);
                    db = dbHelper.getReadableDatabase();
                    // Same steps as deleteListTextParams, run against the bitmap table; the null
                    // where clause removes the stored row along with any others.
                    lRow = db.delete(BITMAP_MATRIX_PARAMS_TABLE_NAME, null, null);
                    Log.v(TAG, "delete_" + BITMAP_MATRIX_PARAMS_TABLE_NAME + "_row:" + lRow);
                    if (lRow > -1) {
                        subscriber.onNext(true);
                    }else {
                        subscriber.onNext(false);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                finally {
                    if (db != null){
                        db.close();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        callBack.onResult(aBoolean);
                    }
                });
    }

    /**
     * 查询ArrayList<TextViewParams>信息
     */
    public static void queryListTextParams(final Context context, final DatabaseCallBack.DatabaseQueryListTextParams callBack){
        // Runs the read on an io thread and passes the list to callBack.returnResult on the main
        // thread. The callback must accept null, which arrives for an empty table or when the
        // query itself throws.
        Observable.create(new Observable.OnSubscribe<ArrayList<TextViewParams>>() {
            @Override
            public void call(Subscriber<? super ArrayList<TextViewParams>> subscriber) {
                DBHelper dbHelp;
                SQLiteDatabase db = null;
                Cursor cur = null;
                ArrayList<TextViewParams> textViewParams = null;
                try {
                    dbHelp = new DBHelper(context);
                    db = dbHelp.getReadableDatabase();
                    // Selects all columns and rows with no selection and no ORDER BY, so row order
                    // is whatever SQLite returns.
                    cur = db.query(TEXT_PARAMS_TABLE_NAME, null, null, null,
                            null, null, null);
                    // An empty table emits null, not an empty list, so callers must check for
                    // null; finally emits it. The closes here run again in finally; closing an
                    // already closed database or cursor twice does no harm.
                    if (cur == null || cur.getCount() == 0) {
                        if (db != null) db.close();
                        if (cur != null) cur.close();
                        return;
                    }
                    textViewParams = new ArrayList<>();
                    // A fresh cursor sits before the first row, so moveToNext visits every row
                    // from the first and returns false after the last.
                    while (cur.moveToNext()) {
                        TextViewParams data = new TextViewParams();
                        // Each field is fetched by column name, so the read does not depend on the
                        // column order in the CREATE statement.
                        data.setContent(cur.getString(cur.getColumnIndex(TEXT_PARAMS_CONTENT)));
                        data.setTag(cur.getString(cur.getColumnIndex(TEXT_PARAMS_TAG)));
                        data.setX(cur.getFloat(cur.getColumnIndex(TEXT_PARAMS_X)));
                        data.setY(cur.getFloat(cur.getColumnIndex(TEXT_PARAMS_Y)));
                        data.setTextSize(cur.getFloat(cur.getColumnIndex(TEXT_PARAMS_TEXTSIZE)));
                        data.setTextSizeMax(cur.getFloat(cur.getColumnIndex(TEXT_PARAMS_TEXTSIZE_MAX)));
                        data.setWidth(cur.getInt(cur.getColumnIndex(TEXT_PARAMS_WIDTH)));
                        data.setHeight(cur.getInt(cur.getColumnIndex(TEXT_PARAMS_HEIGHT)));
                        data.setColor(cur.getInt(cur.getColumnIndex(TEXT_PARAMS_COLOR)));
                        data.setColorStyle(cur.getInt(cur.getColumnIndex(TEXT_PARAMS_COLOR_STYLE)));
                        data.setRotation(cur.getFloat(cur.getColumnIndex(TEXT_PARAMS_ROTATION)));
                        data.setScale(cur.getFloat(cur.getColumnIndex(TEXT_PARAMS_SCALE)));

                        // TextFontParams is an inner class, so it is created through data and is
                        // tied to that instance.
                        TextViewParams.TextFontParams contentFontParams = data.new TextFontParams();

                        // Any non-zero value reads as true and 0 reads as false, which matches the
                        // 1 or 0 that the insert writes.
                        contentFontParams.setLine((cur.getInt(cur.getColumnIndex(TEXT_PARAMS_LINE))) == 0 ? false : true);
                        contentFontParams.setItalic((cur.getInt(cur.getColumnIndex(TEXT_PARAMS_ITALIC))) == 0 ? false : true);
                        contentFontParams.setBold((cur.getInt(cur.getColumnIndex(TEXT_PARAMS_BOLD))) == 0 ? false : true);
                        data.setTextFontParams(contentFontParams);

                        // Rebuilt from the four integer edges that the insert writes from getRect.
                        Rect rect = new Rect();
                        rect.left = cur.getInt(cur.getColumnIndex(TEXT_PARAMS_RECT_LEFT));
                        rect.top = cur.getInt(cur.getColumnIndex(TEXT_PARAMS_RECT_TOP));
                        rect.right = cur.getInt(cur.getColumnIndex(TEXT_PARAMS_RECT_RIGHT));
                        rect.bottom = cur.getInt(cur.getColumnIndex(TEXT_PARAMS_RECT_BOTTOM));
                        data.setRect(rect);
                        textViewParams.add(data);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) db.close();
                    if (cur != null) cur.close();
                    // Because the emit is in finally, the callback runs once per call whatever
                    // happened above: with a full list, a partial list or null.
                    subscriber.onNext(textViewParams);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<TextViewParams>>() {
            @Override
            public void call(ArrayList<TextViewParams> list) {
                callBack.returnResult(list);
            }
        });

    }

    /**
     * 查询BitmapParams信息
     */
    public static void queryCroppedBitmapMatrixParams(final Context context, final DatabaseCallBack.DatabaseQueryBitmapParams callBack){
        // Reads back the BitmapParams saved by insertBitmapMatrixParams and passes it, or null, to
        // callBack.returnResult on the main thread.
        Observable.create(new Observable.OnSubscribe<BitmapParams>() {
            @Override
            public void call(Subscriber<? super BitmapParams> subscriber) {
                DBHelper dbHelp;
                SQLiteDatabase db = null;
                Cursor cur = null;
                BitmapParams data = null;
                try {
                    dbHelp = new DBHelper(context);
                    db = dbHelp.getReadableDatabase();
                    cur = db.query(BITMAP_MATRIX_PARAMS_TABLE_NAME, null, null, null,
                            null, null, null);
                    // On an empty table return skips to finally, which emits data, null at this
                    // point, so the callback gets null once on the main thread.
                    if (cur == null || cur.getCount() == 0) {
                        if (db != null) db.close();
                        if (cur != null) cur.close();
                        return;
                    }
                    // only the first row is read
                    if (cur.moveToNext()) {
                        data = new BitmapParams();

                        // The position columns come back as floats even though they are declared
                        // integer; SQLite keeps fractional values as reals in them.
                        data.setPositionX(cur.getFloat(cur.getColumnIndex(BITMAP_MATRIX_POSITION_X)));
                        data.setPositionY(cur.getFloat(cur.getColumnIndex(BITMAP_MATRIX_POSITION_Y)));
                        data.setScale(cur.getFloat(cur.getColumnIndex(BITMAP_MATRIX_SCALE)));
                        data.setMinimumScale(cur.getFloat(cur.getColumnIndex(BITMAP_MATRIX_MINIMUM_SCALE)));
                        data.setMiddleScale(cur.getFloat(cur.getColumnIndex(BITMAP_MATRIX_MIDDLE_SCALE)));
                        data.setMaximumScale(cur.getFloat(cur.getColumnIndex(BITMAP_MATRIX_MAXIMUM_SCALE)));
                        data.setHorizontalLimit(cur.getInt(cur.getColumnIndex(BITMAP_PARAMS_HORIZONTAL_LIMIT)));
                        data.setVerticalLimit(cur.getInt(cur.getColumnIndex(BITMAP_PARAMS_VERTICAL_LIMIT)));
                        data.setBitmapWidth(cur.getInt(cur.getColumnIndex(BITMAP_PARAMS_BITMAP_WIDTH)));
                        data.setBitmapHeight(cur.getInt(cur.getColumnIndex(BITMAP_PARAMS_BITMAP_HEIGHT)));
                        data.setOriginalBitmapWidth(cur.getInt(cur.getColumnIndex(BITMAP_PARAMS_ORIGINAL_BITMAP_WIDTH)));
                        data.setOriginalBitmapHeight(cur.getInt(cur.getColumnIndex(BITMAP_PARAMS_ORIGINAL_BITMAP_HEIGHT)));

                        // Decodes the stored scale type with the same numbering the insert uses,
                        // so a stored 2 gives FIT_CENTER. Any other number leaves the scale type
                        // at whatever BitmapParams starts with.
                        switch (cur.getInt(cur.getColumnIndex(BITMAP_IMAGE_SCALE_TYPE))){
                            case 0:
                                data.setScaleType(CropView.ScaleType.CENTER_CROP);
                                break;
                            case 1:
                                data.setScaleType(CropView.ScaleType.FIT_XY);
                                break;
                            case 2:
                                data.setScaleType(CropView.ScaleType.FIT_CENTER);
                                break;
                            default:
                                break;
                        }
                        // Blur and rotate degrees are whole numbers, matching their integer
                        // columns.
                        data.setBlurDegree(cur.getInt(cur.getColumnIndex(BITMAP_BLUR_DEGREE)));
                        data.setRotateDegree(cur.getInt(cur.getColumnIndex(BITMAP_ROTATE_DEGREE)));
                        Log.v(TAG, "queryCroppedBitmapMatrixParams:" + data.toString() + ",ScaleType：" + data.getScaleType());
                    }
                } catch (Exception e) {
                    // An exception after data was created leaves it partly filled. finally still
                    // emits it, so the callback can receive an object with some fields unset.
                    e.printStackTrace();
                } finally {
                    if (db != null) db.close();
                    if (cur != null) cur.close();
                    // Emitted on every path, once per call.
                    subscriber.onNext(data);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BitmapParams>() {
                    @Override
                    public void call(BitmapParams bitmapParams) {
                        callBack.returnResult(bitmapParams);
                    }
                });

    }

    /**
     * 将数据插入到表中
     */
    public static void insertListTextParams(final Context context, final ArrayList<TextViewParams> list, final DatabaseCallBack.DatabaseInsertResult callBack){
        // Replaces every stored text row with the given list inside one transaction, then reports
        // the outcome to callBack on the main thread.
        Log.v(TAG, "insertListTextParams");
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                SQLiteDatabase db = null;
                // long because insert returns the new row id, or -1 when that insert fails.
                long lRow = -1;
                try {
                    DBHelper dbHelper = new DBHelper(context);
                    db = dbHelper.getReadableDatabase();
                    // Opening the transaction before the delete ties the delete and all inserts
                    // together. They commit at endTransaction only if setTransactionSuccessful
                    // ran; otherwise all of them roll back and the old rows stay.
                    db.beginTransaction();
                    db.delete(TEXT_PARAMS_TABLE_NAME, null, null);
                    // list must not be null. list.size() would throw, the catch would send
                    // onError, and finally would end the transaction uncommitted, so the old rows
                    // survive and the callback is not called.
                    for (int i = 0; i < list.size(); i++) {
                        TextViewParams viewParams = list.get(i);
                        // A new ContentValues is made for each row so that no value carries over
                        // from the previous element.
                        ContentValues cValue = new ContentValues();

                        cValue.put(TEXT_PARAMS_CONTENT, viewParams.getContent());
                        cValue.put(TEXT_PARAMS_TAG, viewParams.getTag());

                        cValue.put(TEXT_PARAMS_ROTATION, viewParams.getRotation());
                        cValue.put(TEXT_PARAMS_SCALE, viewParams.getScale());

                        cValue.put(TEXT_PARAMS_TEXTSIZE, viewParams.getTextSize());
                        cValue.put(TEXT_PARAMS_TEXTSIZE_MAX, viewParams.getTextSizeMax());

                        cValue.put(TEXT_PARAMS_WIDTH, viewParams.getWidth());
                        cValue.put(TEXT_PARAMS_HEIGHT, viewParams.getHeight());
                        cValue.put(TEXT_PARAMS_COLOR, viewParams.getColor());
                        cValue.put(TEXT_PARAMS_COLOR_STYLE, viewParams.getColorStyle());
                        cValue.put(TEXT_PARAMS_X, viewParams.getX());
                        cValue.put(TEXT_PARAMS_Y, viewParams.getY());
                        TextViewParams.TextFontParams textFontParams = viewParams.getTextFontParams();
                        // Without font params the three flags are stored as 0, which the query
                        // reads back as false.
                        if (textFontParams != null) {
                            cValue.put(TEXT_PARAMS_LINE, textFontParams.isLine() ? 1 : 0);
                            cValue.put(TEXT_PARAMS_BOLD, textFontParams.isBold() ? 1 : 0);
                            cValue.put(TEXT_PARAMS_ITALIC, textFontParams.isItalic() ? 1 : 0);
                        } else {
                            cValue.put(TEXT_PARAMS_LINE, 0);
                            cValue.put(TEXT_PARAMS_BOLD, 0);
                            cValue.put(TEXT_PARAMS_ITALIC, 0);
                        }

                        // getRect must not be null here. Reading its edges would throw and take
                        // the same rollback path as a null list, leaving the previous rows in
                        // place.
                        Rect rect = viewParams.getRect();
                        cValue.put(TEXT_PARAMS_RECT_LEFT, rect.left);
                        cValue.put(TEXT_PARAMS_RECT_TOP, rect.top);
                        cValue.put(TEXT_PARAMS_RECT_RIGHT, rect.right);
                        cValue.put(TEXT_PARAMS_RECT_BOTTOM, rect.bottom);

                        // insert reports a failure by returning -1 instead of throwing, so a
                        // failed row does not stop the loop.
                        lRow = db.insert(TEXT_PARAMS_TABLE_NAME, null, cValue);
                        Log.v(TAG, "insert_row:" + lRow);
                    }
                    // lRow holds only the result of the last insert. An empty list runs no
                    // insert; the committed delete is then the whole save, reported as true.
                    if (lRow != -1 || list.isEmpty()) {
                        subscriber.onNext(true);
                    }else {
                        subscriber.onNext(false);
                    }
                    // Runs after either emit, so a false result still commits the delete and
                    // whatever rows were inserted. The commit itself happens at endTransaction in
                    // finally.
                    db.setTransactionSuccessful();
                    subscriber.onCompleted();
                }catch (Exception e){
                    // Any exception lands here. The Observer only prints it, so the callback is
                    // not told of the failure.
                    subscriber.onError(e);
                }
                finally {
                    // The inTransaction check covers the case where beginTransaction threw before
                    // a transaction existed; db is null if getReadableDatabase threw.
                    if(db != null && db.inTransaction()){
                        db.endTransaction();
                    }
                    if (db != null){
                        db.close();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        callBack.onResult(aBoolean);
                    }
                });
    }

    /**
     * 将数据插入到表中
     */
    public static void insertBitmapMatrixParams(final Context context, final BitmapParams params, final DatabaseCallBack.DatabaseInsertResult callBack){
        // Replaces the stored bitmap row with params inside one transaction and reports true or
        // false to callBack on the main thread.
        Log.v(TAG, "insertBitmapMatrixParams");
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                SQLiteDatabase db = null;
                long lRow = -1;
                try {
                    DBHelper dbHelper = new DBHelper(context);
                    db = dbHelper.getReadableDatabase();
                    db.beginTransaction();
                    // Clearing the table first keeps it at one row after a successful save.
                    db.delete(BITMAP_MATRIX_PARAMS_TABLE_NAME, null, null);
                    ContentValues cValue = new ContentValues();

                    cValue.put(BITMAP_MATRIX_POSITION_X, params.getPositionX());
                    cValue.put(BITMAP_MATRIX_POSITION_Y, params.getPositionY());

                    cValue.put(BITMAP_MATRIX_SCALE, params.getScale());
                    cValue.put(BITMAP_MATRIX_MINIMUM_SCALE, params.getMinimumScale());
                    cValue.put(BITMAP_MATRIX_MIDDLE_SCALE, params.getMiddleScale());
                    cValue.put(BITMAP_MATRIX_MAXIMUM_SCALE, params.getMaximumScale());

                    cValue.put(BITMAP_ROTATE_DEGREE, params.getRotateDegree());
                    cValue.put(BITMAP_BLUR_DEGREE, params.getBlurDegree());

                    cValue.put(BITMAP_PARAMS_HORIZONTAL_LIMIT, params.getHorizontalLimit());
                    cValue.put(BITMAP_PARAMS_VERTICAL_LIMIT, params.getVerticalLimit());

                    cValue.put(BITMAP_PARAMS_BITMAP_WIDTH, params.getBitmapWidth());
                    cValue.put(BITMAP_PARAMS_BITMAP_HEIGHT, params.getBitmapHeight());

                    cValue.put(BITMAP_PARAMS_ORIGINAL_BITMAP_WIDTH, params.getOriginalBitmapWidth());
                    cValue.put(BITMAP_PARAMS_ORIGINAL_BITMAP_HEIGHT, params.getOriginalBitmapHeight());

                    // Stored as 0, 1 or 2 for CENTER_CROP, FIT_XY and FIT_CENTER. Any other scale
                    // type is stored as 0 and reads back as CENTER_CROP. A null scale type makes
                    // the switch throw, which goes to onError and rolls back the delete.
                    int scaleType = 0;
                    switch (params.getScaleType()){
                        case CENTER_CROP:
                            scaleType = 0;
                            break;
                        case FIT_XY:
                            scaleType = 1;
                            break;
                        case FIT_CENTER:
                            scaleType = 2;
                            break;
                        default:
                            scaleType = 0;
                            break;
                    }
                    cValue.put(BITMAP_IMAGE_SCALE_TYPE, scaleType);
                    Log.v(TAG, "insertBitmapMatrixParams_params:" + params.toString() + ",scaleType:" + scaleType);

                    // As in the list insert, failure comes back as -1 rather than an exception.
                    lRow = db.insert(BITMAP_MATRIX_PARAMS_TABLE_NAME, null, cValue);
                    Log.v(TAG, "lRow:" + lRow);
                    // Here commit is requested only when the insert succeeds. On -1 the
                    // transaction rolls back in finally, so the delete is undone and the previous
                    // row remains, while the callback gets false.
                    if (lRow != -1) {
                        subscriber.onNext(true);
                        db.setTransactionSuccessful();
                    }else {
                        subscriber.onNext(false);
                    }
                    subscriber.onCompleted();
                }catch (Exception e){
                    // Exceptions, including those from a null params, arrive here after the
                    // delete. The Observer only prints them, the callback is not called, and the
                    // rollback keeps the earlier row.
                    subscriber.onError(e);
                }
                finally {
                    // Ends the transaction whenever one was begun; if setTransactionSuccessful was
                    // not reached, this rolls back the delete and the insert.
                    if(db != null && db.inTransaction()){
                        db.endTransaction();
                    }
                    if (db != null){
                        db.close();
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        callBack.onResult(aBoolean);
                    }
                });
    }
}
