/*
 * Provides an int stack as a nested subclass of pSmallIntArrayList, using its end as the top.
 */
package tv.selridor.ptools.util;

/**
 * Hilfsklasse für einen Stack
 */
public class pStackUtil {
    private pStackUtil() {
    }

    public static class pSmallIntStack extends pArrayListUtil.pSmallIntArrayList {
        public pSmallIntStack() {
            super();
        }

        public pSmallIntStack(int p_capacity) {
            super(p_capacity);
        }

        /**
         * Appends through addElement, so the newest value is at index size()-1.
         */
        public void push(int v) {
            this.addElement(v);
        }

        /**
         * Reads the top through peek, then removes that last element.
         */
        public int pop() {
            int old = this.peek();
            this.removeElement(this.size() - 1);
            return old;
        }

        /**
         * Returns -1 on an empty stack, the same as a pushed -1.
         */
        public int peek() {
            int len = this.size();
            if (len > 0) {
                return this.get(this.size() - 1);
            } else {
                return -1;
            }
        }
    }
}
