package model;

/**
 * An item of a selection.
 */
public class ResultItem {

    /**
     * Object the item stands for.
     */
    public Object value;
}
