package tv.selridor.ptools.util;

import java.util.Arrays;

import tv.selridor.ptools.lang.pBaseStringBuilder;
import tv.selridor.ptools.reflect.util.pArrayUtil;

/**
 * Keys are kept in the base list, and each value is stored in the long array at the same index as
 * its key.
 */
public class pSmallHashMap_LongValues<K> extends pSmallHashMap.pSmallHashMap_Values<K>{

    /**
     * The default capacity for this small map.
     */
    private static final int DEFAULT_CAPACITY = 2;

    /**
     * The array with the values.
     */
    private long[] values;


    public pSmallHashMap_LongValues(){
        super();
    }


    public pSmallHashMap_LongValues(int p_capacity){
        super(p_capacity);
    }


    public pSmallHashMap_LongValues(pSmallHashMap_LongValues<? extends K> p_tocopy){
        super(p_tocopy);
        if(p_tocopy!=null && p_tocopy.values!=null){
            // The array is copied so that the copy and the original never share value storage.
            values = Arrays.copyOf(p_tocopy.values, p_tocopy.values.length);
        }
    }


    public long get(K p_key){
        // -1L means both "no entry" and a stored -1L. Use containsKey to tell them apart.
        if(p_key==null)return -1L;
        if(list_size()<1)return -1L;

        int i = getIndex(p_key);
        if(i<0){
            return -1L;
        }
        return values[i];
    }


    @Override
    protected void createImpl(int p_capacity){
        // Allocation happens only once, so put can call this on every insert.
        if(values==null){
            values = new long[p_capacity];
        }
    }


    public long put(K p_key, long p_value){
        createImpl(DEFAULT_CAPACITY);

        /*
         * Update or add a new entry.
         */
        int i = getIndex(p_key);
        if(i>=0){
            long old = values[i];
            values[i]=p_value;
            return old;

        }else{
            // The array grows by 2 when the new slot lies past its end. For example, length 2 with
            // 2 keys grows to 4.
            if(list_size() > (values.length-1)){
                values = Arrays.copyOf(values, values.length + DEFAULT_CAPACITY);
            }
            // The value is written before the key is added, so list_size() is still the index of
            // the new slot.
            values[list_size()] = p_value;
            list_add(p_key);
            return -1L;
        }
    }


    public long remove(K p_key){

        if(list_size() > 0){

            int i = getIndex(p_key);
            if(i>=0){
                // The value array and the key list are both changed at index i, so keys and values
                // stay paired by position.
                long old = values[i];

                /*
                 * Remove from array.
                 */
                pArrayUtil.remove(values,i);

                /*
                 * Remove from key list.
                 */
                list_remove(i);

                return old;
            }

            return -1L;
        }

        return -1L;
    }


    /**
     * Gets the value for the given index.
     *
     * @param i the index for the value you want to delivered.
     * @return the value or -1, if there is no value for the given
     * index.
     */
    public long getValue(int i){
        // i is an entry index, which is the same as the key position.
        if(i>=0 && i<size())return values[i];
        return -1L;
    }


    @Override
    public String toString(){

        int len = size();
        if(len < 1)return "[]";

        pBaseStringBuilder i_result = new pBaseStringBuilder("[");

        for(int i=0;i<len;i++){
            if(i>0){
                i_result.append(',');
            }

            i_result.append(list_get(i));
            i_result.append('=');
            i_result.append(values[i]);
        }
        i_result.append(']');

        return i_result.toString();
    }


}
