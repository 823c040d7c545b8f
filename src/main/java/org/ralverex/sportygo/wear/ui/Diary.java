/*
 * Lists saved workout summaries as a diary with the newest first. A long press marks entries, and
 * the trash and upload buttons then act on every marked entry; a tap opens the detail screen.
 * onCreate reads every .json file in the storage directory into a SummaryFile and inserts it in
 * start-time order, then wraps the list in a header spacer, a footer spacer and, when no summaries
 * exist, an empty-message row. The activity and its adapter share the one list mList. updateList
 * removes entries whose files no longer exist; it runs on resume and after deletion.
 * getRecentSummary separately picks the file with the highest name and returns its time
 * description.
 */
package org.ralverex.sportygo.wear.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ralverex.sportygo.R;
import org.ralverex.sportygo.wear.cloud.SummaryFile;
import org.ralverex.sportygo.wear.general.Feedback;
import org.ralverex.sportygo.wear.general.Preferences;

/**
 * The activity is its own touch, click and long-click listener for the list; the touch listener
 * only resets the long-click flag.
 */
public class Diary  extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnTouchListener{

    /**
     * Ordered as header, then summaries by descending start time (or one empty row), then footer.
     * The same instance is handed to the adapter, so edits here appear once notifyDataSetChanged
     * is called.
     */
    private ArrayList<DiaryItem> mList;
    private DiaryAdapter mAdapter;
    private ImageButton mTrashButton;
    private ImageButton mUploadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.diary_view);

        mList = new ArrayList<DiaryItem>();

        File file = Preferences.getStoragePath(this);
        // listFiles returns null when the path is not a readable directory; the diary then shows
        // only the empty row.
        File[] dirFiles = file.listFiles();

        if (dirFiles != null) {
            for (File f : dirFiles) {
                String path = f.getAbsolutePath();
                if (path.endsWith(".json")) {
                    SummaryFile sf = new SummaryFile();
                    sf.Read(path);

                    // Insertion sort: the new summary goes before the first existing one with an
                    // earlier start time. Example: existing start times 300, 100; a file with 200
                    // is inserted at index 1, giving 300, 200, 100. An equal start time fails the
                    // < test, so the newcomer lands after it.
                    boolean inserted = false;
                    int size = mList.size();
                    for (int i = 0; i < size; i++) {
                        DiaryItem item = mList.get(i);
                        if (item instanceof DiarySummary) {
                            DiarySummary diarySummary = (DiarySummary) item;
                            if (diarySummary.mSummary.startTime < sf.startTime) {
                                mList.add(i, new DiarySummary(sf));
                                inserted = true;
                                break;
                            }
                        }
                    }
                    if (!inserted) {
                        mList.add(new DiarySummary(sf));
                    }
                }
            }
        }

        // Header and footer are added after sorting, so the sort loop only ever sees summaries and
        // ListView positions map straight onto mList indices, spacers included.
        mList.add(0, new DiaryHeader());
        mList.add(new DiaryFooter());

        // A size of two means only header and footer, so the empty row goes between them at index
        // 1.
        if (mList.size() <= 2) {
            mList.add(1, new DiaryEmpty());
        }

        mAdapter = new DiaryAdapter(this, mList);
        // setNotifyOnChange only covers changes made through the adapter's own
        // add/insert/remove/clear; this class edits mList directly and so calls
        // notifyDataSetChanged itself.
        mAdapter.setNotifyOnChange(true);
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnTouchListener(this);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);

        mTrashButton = findViewById(R.id.trash);
        mTrashButton.setOnClickListener((view) -> {
            onDelClicked();
        });
        mUploadButton = findViewById(R.id.upload);
        mUploadButton.setOnClickListener((view) -> {
            onUploadClicked();
        });

        // Nothing is marked yet, so this hides both action buttons at start.
        updateButtonVisibility();
    }

    /**
     * Drops each summary whose file no longer exists, whether deleted here or from DiaryDetail.
     * The buttons and adapter are refreshed only if something was removed.
     */
    void updateList() {
        boolean update = false;

        int size = mList.size();
        for(int i = 0; i < size; i++) {
            DiaryItem item = mList.get(i);
            if (item instanceof DiarySummary) {
                DiarySummary diarySummary = (DiarySummary) item;
                if (!diarySummary.mSummary.Exists()) {
                    // After a removal, size and i are both decremented so that the element shifted
                    // into slot i is checked next instead of being skipped.
                    mList.remove(item);
                    size--;
                    i--;
                    update = true;
                }
            }
        }

        if (update) {
            // If the last summary went away, only header and footer remain and the empty row is
            // put back.
            if (mList.size() <= 2) {
                mList.add(1, new DiaryEmpty());
            }
            updateButtonVisibility();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs each time the screen comes back, so entries deleted in DiaryDetail disappear from
        // the list.
        updateList();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (position < 0)
            return;
        if (mList == null)
            return;
        if (mItemLongClicked)  // ignore click if previously long clicked
            return;
        DiaryItem item = mList.get(position);
        if (item instanceof DiarySummary) {
            Feedback.tapFeedback(this);

            Intent i = new Intent(getApplicationContext(), DiaryDetail.class);
            i.putExtra(DiaryDetail.ARG_PATH, ((DiarySummary)mList.get(position)).mSummary.trackPath);
            startActivity(i);
        }
    }

    /**
     * Set by a long press and cleared by the next ACTION_DOWN in onTouch; while it is set,
     * onItemClick ignores clicks.
     */
    boolean mItemLongClicked = false;

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Set before any check, so even a long press on a spacer or empty row suppresses the click
        // that follows.
        mItemLongClicked = true;
        if (position < 0)
            return false;
        if (mList == null)
            return false;
        DiaryItem item = mList.get(position);
        if (item instanceof DiarySummary) {
            Feedback.tapFeedback(this);
            mList.get(position).toggleMarked();
            updateButtonVisibility();
            mAdapter.notifyDataSetChanged();
        }
        return false;
    }

    /**
     * Calls DeleteAll on every marked summary and clears its mark; updateList then removes the
     * rows whose files are gone.
     */
    void onDelClicked() {
        Feedback.vibrate(this, 50, 100);

        int size = mList.size();
        for (int i = 0; i < size; i++) {
            DiaryItem item = mList.get(i);
            if (item instanceof DiarySummary) {
                if (item.marked) {
                    DiarySummary diarySummary = (DiarySummary) item;
                    diarySummary.mSummary.DeleteAll();
                    item.marked = false;
                }
            }
        }
        updateList();
    }

    /**
     * Starts an upload for every marked summary and unmarks it. Rows stay in the list, so only the
     * buttons and row backgrounds need refreshing.
     */
    void onUploadClicked() {
        Feedback.vibrate(this, 50, 100);

        int size = mList.size();
        for (int i = 0; i < size; i++) {
            DiaryItem item = mList.get(i);
            if (item instanceof DiarySummary) {
                if (item.marked) {
                    DiarySummary diarySummary = (DiarySummary) item;
                    item.marked = false;
                    diarySummary.mSummary.Upload(this);
                }
            }
        }
        updateButtonVisibility();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Both buttons share one state: shown as soon as any item is marked. INVISIBLE keeps their
     * layout space, unlike GONE.
     */
    void updateButtonVisibility() {
        boolean anyMarked = false;
        Iterator<DiaryItem> it = mList.iterator();
        while (it.hasNext()) {
            DiaryItem item = it.next();
            if (item.marked) {
                anyMarked = true;
                break;
            }
        }
        mTrashButton.setVisibility(anyMarked ? View.VISIBLE : View.INVISIBLE);
        mUploadButton.setVisibility(anyMarked ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            mItemLongClicked = false;
        return false;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Base row type; only DiarySummary rows can become marked, since long press toggles only
     * those.
     */
    private static class DiaryItem {
        boolean marked;

        DiaryItem() {
            marked = false;
        }

        void toggleMarked() {
            marked = !marked;
        }
    }

    private static class DiarySummary extends DiaryItem {
        SummaryFile mSummary;

        DiarySummary(SummaryFile summary) {
            super();
            mSummary = summary;
        }
    }

    /**
     * Data-less marker types; the adapter picks layout and height by their class.
     */
    private static class DiaryHeader extends DiaryItem { }
    private static class DiaryFooter extends DiaryItem { }
    private static class DiaryEmpty extends DiaryItem { }

    /**
     * Inflates a fresh row for every position without reusing convertView, choosing layout and
     * height by item class. Sizes are screen fractions computed once in the constructor.
     */
    class DiaryAdapter extends ArrayAdapter<DiaryItem> {

        private final Context mContext;
        private final List<DiaryItem> mList;
        int mItemHeight;
        float mHeight;
        float mWidth;
        int mItemPaddingX;
        int mTopHeight;
        int mBottomHeight;

        DiaryAdapter(Context context, ArrayList<DiaryItem> mainList) {
            super(context, 0, mainList);
            boolean round = getResources().getConfiguration().isScreenRound();
            mContext = context;
            mList = mainList;
            mWidth = getResources().getDisplayMetrics().widthPixels;
            // Round screens get double horizontal padding (10% instead of 5% of width), e.g. 45 px
            // rather than 22 px on a 450 px wide display.
            mItemPaddingX = (int) (mWidth * (round ? 0.1 : 0.05));
            mHeight = getResources().getDisplayMetrics().heightPixels;
            mItemHeight = (int) (mHeight * 0.2);
            mBottomHeight = (int) (mHeight * 0.4);
            // Only round screens reserve a minimum top spacer, 30% of the height; square screens
            // start at zero.
            mTopHeight = (round ? (int) (mHeight * 0.3) : 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                DiaryItem item = mList.get(position);
                if (item instanceof DiarySummary) {
                    DiarySummary diarySummary = (DiarySummary) item;
                    SummaryFile summary = diarySummary.mSummary;
                    row = inflater.inflate(R.layout.diary_item_summary, parent, false);
                    TextView  title = row.findViewById(R.id.title);
                    if (title != null) {
                        title.setText(summary.getStartText(mContext));
                    }
                    TextView  desc = row.findViewById(R.id.desc);
                    if (desc != null) {
                        desc.setText(summary.getShortDesc(mContext));
                    }
                    ImageView  icon =  row.findViewById(R.id.icon);
                    if (icon != null) {
                        icon.setImageDrawable(summary.getIcon(mContext));
                    }

                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItemHeight));
                    row.setPadding(mItemPaddingX, 0, mItemPaddingX, 0);
                    // Marked rows get a highlight colour; 0 is a fully transparent colour.
                    row.setBackgroundColor(item.marked ? mContext.getColor(R.color.sportyOrangeLo) : 0);
                } else if (item instanceof DiaryEmpty) {
                    row = inflater.inflate(R.layout.diary_item_text, parent, false);
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mItemHeight));
                } else if (item instanceof DiaryHeader) {
                    row = inflater.inflate(R.layout.diary_item_space, parent, false);
                    // The header grows so a short list ends just above the footer. Its height is
                    // screen height minus 4, minus the footer, minus one item height per
                    // non-spacer row. Example: height 450, item 90, footer 180, one summary (size
                    // 3): 450-4-180-90 = 176, which beats the round minimum of 135. Long lists go
                    // negative and the minimum is used.
                    int space = mTopHeight;
                    int height = (int) mHeight - 4 - mBottomHeight - mItemHeight * (mList.size() - 2);
                    if (height > space)
                        space = height;
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, space));
                } else if (item instanceof DiaryFooter) {
                    row = inflater.inflate(R.layout.diary_item_space, parent, false);
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mBottomHeight));
                }
            }

            // Fallback when no inflater is available or the item class is unmatched, so getView
            // never returns null.
            if (row == null) {
                row = new View(mContext);
            }

            return (row);
        }
    }

    /**
     * Picks the .json file whose name sorts highest with String.compareTo, so the choice rests on
     * file names, not on stored start times. Returns "--" when no summary file is found or the
     * directory cannot be listed.
     */
    public static String getRecentSummary(Context context) {
        String newestPath = null;
        String newestName = null;

        File file = Preferences.getStoragePath(context);
        File[] dirFiles = file.listFiles();
        if (dirFiles != null) {
            for (File f : dirFiles) {
                String name = f.getName();
                if (name.endsWith(".json")) {
                    if (newestName == null || newestName.compareTo(name) < 0) {
                        newestPath = f.getAbsolutePath();
                        newestName = name;
                    }
                }
            }
        }
        if (newestPath != null && newestName != null) {
            SummaryFile sf = new SummaryFile();
            sf.Read(newestPath);
            return (sf.getTimeDesc());
        }
        return ("--");
    }
}
