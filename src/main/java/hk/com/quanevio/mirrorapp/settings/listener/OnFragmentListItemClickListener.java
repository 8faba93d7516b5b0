package hk.com.quanevio.mirrorapp.settings.listener;

/**
 * Implemented by the host activity: a fragment reports a click with its tag and the row, where
 * position 0 is the title bar's back.
 */
public interface OnFragmentListItemClickListener {
    void OnItemClick(String tag, int position);
}
