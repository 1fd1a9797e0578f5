/*
 * Character sink contract: appends chars, strings, subsequences and integers, reports its length,
 * and can reserve capacity ahead.
 */
package tv.selridor.ptools.lang;

public interface pAppendable {

    int length();

    void append(char c);

    void append(char[] cstr);

    void append(CharSequence csq);

    void append(CharSequence csq, int start, int end);

    void append(String str);

    void append(int i);

    void append(long l);

    void ensureCapacity(int minCapacity);
}
