package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * A cursor adapter that inflates its item and drop-down views from a layout resource.
 */
public abstract class CursorInflaterAdapter extends CursorAdapter {
    /**
     * Both layouts start out equal; nothing in this class changes dropDownLayoutResource
     * afterwards.
     */
    private int dropDownLayoutResource;
    private int layoutResource;
    private LayoutInflater inflater;

    /**
     * @param layout   Layout resource used for both item and drop-down views.
     * @param cursor   The cursor from which to get the data.
     */
    @Deprecated
    public CursorInflaterAdapter(Context context, int layout, Cursor cursor, boolean autoRequery) {
        // This CursorAdapter constructor with autoRequery is marked deprecated by the library.
        super(context, cursor, autoRequery);
        this.layoutResource = this.dropDownLayoutResource = layout;
        // Fetched once from the constructor's context and reused for every view.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the view itself; parent only supplies
        // layout params.
        return inflater.inflate(layoutResource, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(dropDownLayoutResource, parent, false);
    }
}
