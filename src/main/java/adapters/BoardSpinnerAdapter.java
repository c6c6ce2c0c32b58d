package adapters;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import dealmodel.Board;

/**
 * The deal boards of the board picker, shown by name. Item ids are the board ids, so a reloaded
 * list keeps the spinner on the same board when it is still there.
 */
public class BoardSpinnerAdapter extends ArrayAdapter<Board> {

    public BoardSpinnerAdapter(Spinner spinner, List<Board> boards) {
        super(spinner.getContext(), android.R.layout.simple_spinner_item, new ArrayList<>(boards));
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setBoards(List<Board> boards) {
        setNotifyOnChange(false);
        clear();
        addAll(boards);
        notifyDataSetChanged();
    }

    /**
     * The position of the board with this id, or -1 when the list has none.
     */
    public int getPositionOf(long boardId) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getId() == boardId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
