/*
 * Holds the items picked for a report in a list that callers fill directly and read back by index.
 */
package report;

import java.util.ArrayList;

/**
 * Items selected for a report.
 */
public class Selection {

    public final ArrayList<Object> items = new ArrayList<>();

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Object getItem(int index) {
        return items.get(index);
    }
}
