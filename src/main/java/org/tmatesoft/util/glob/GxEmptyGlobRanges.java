/*
 * No-op ranges shared through INSTANCE for boolean-only tests. Every mutator returns this
 * unchanged, size is 0 and apply gives null, so capture calls record nothing.
 */
package org.tmatesoft.util.glob;

class GxEmptyGlobRanges extends GxGlobRanges {
    public static final GxEmptyGlobRanges INSTANCE = new GxEmptyGlobRanges();

    private GxEmptyGlobRanges() { }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public CharSequence apply(Object key) {
        return null;
    }

    @Override
    public GxGlobRanges add(int start) {
        return this;
    }

    @Override
    public GxGlobRanges add(int start, int id) {
        return this;
    }

    @Override
    public GxGlobRanges complete(int end) {
        return this;
    }

    @Override
    public GxGlobRanges reset(int id) {
        return this;
    }
}
