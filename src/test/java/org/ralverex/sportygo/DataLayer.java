package org.ralverex.sportygo;

import android.net.Uri;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the Wear OS data layer (Google Play services, a host that can't run here) delivers to a
 * listener: a changed data item, or a message, built from the DataMap the sender puts.
 */
public class DataLayer {
    public static DataEventBuffer changed(String path, DataMap values) {
        DataItem item = new DataItem() {
            public Uri getUri() { return Uri.parse("wear://watch" + path); }
            public byte[] getData() { return values.toByteArray(); }
            // Writes are ignored: the item always holds the DataMap it was built from.
            public DataItem setData(byte[] data) { return this; }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        DataEvent event = new DataEvent() {
            public int getType() { return DataEvent.TYPE_CHANGED; }
            public DataItem getDataItem() { return item; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        // Play services' data holder can't be made here: the buffer is made without it, holding the one event.
        try {
            // allocateInstance makes the object without running any constructor, so
            // DataEventBuffer's constructor never sees the null data holder. Only iterator is
            // overridden; the other buffer methods have no data behind them.
            Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            OneEvent buffer = (OneEvent) unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), OneEvent.class);
            buffer.event = event;
            return buffer;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static class OneEvent extends DataEventBuffer {
        DataEvent event;

        /**
         * Never runs, because the buffer is made by allocateInstance; it exists only because the
         * superclass needs a constructor call.
         */
        private OneEvent() {
            super(null);
        }

        @Override
        public Iterator<DataEvent> iterator() {
            // Iteration yields exactly the one event.
            return List.of(event).iterator();
        }
    }

    /**
     * Source node "watch" and request id 1 are the same for every message.
     */
    public static MessageEvent message(String path, DataMap values) {
        return new MessageEvent() {
            public String getPath() { return path; }
            public byte[] getData() { return values.toByteArray(); }
            public String getSourceNodeId() { return "watch"; }
            public int getRequestId() { return 1; }
        };
    }
}
