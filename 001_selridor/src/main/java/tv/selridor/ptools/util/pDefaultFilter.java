/*
 * Filters objects by matching ID and combines filters with or, and and not logic. The base filter
 * accepts only pHasID objects whose getID equals that of the model given at construction.
 * pOrFilter, pAndFilter and pNotFilter pass a null model and override accept, so they never read
 * it and evaluate their child filters instead.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;
import java.util.Iterator;

import tv.selridor.ptools.data.pHasID;

public class pDefaultFilter implements pFilter
{
    /**
     * Stops at the first child that accepts; with no children added, nothing is accepted.
     */
    public static class pOrFilter extends pDefaultFilter
    {
        private ArrayList<pFilter> m_filters;
        
        public pOrFilter()
        {
            super(null);
        }
        
        /**
         * Creates the child list lazily with the requested capacity, or grows the list if it
         * already exists.
         */
        public void ensureCapacity(int p_capacity)
        {
            if (m_filters == null)
            {
                m_filters = new ArrayList<>(p_capacity);
            }
            m_filters.ensureCapacity(p_capacity);
        }
        
        public void addFilter(pFilter p_filter)
        {
            if (m_filters == null)
            {
                m_filters = new ArrayList<>(1);
            }
            m_filters.add(p_filter);
        }
        
        @Override
        public boolean accept(Object p_object)
        {
            if (m_filters != null)
            {
                for (pFilter i_filter : m_filters)
                {
                    if (i_filter.accept(p_object))
                    {
                        return true;
                    }
                }
            }
            
            return false;
        }
    }
    /**
     * Stops at the first child that rejects; with no children added, every object is accepted.
     */
    public static class pAndFilter extends pDefaultFilter
    {
        private ArrayList<pFilter> m_filters;
        
        public pAndFilter()
        {
            super(null);
        }
        
        public void ensureCapacity(int p_capacity)
        {
            if (m_filters == null)
            {
                m_filters = new ArrayList<>(p_capacity);
            }
            m_filters.ensureCapacity(p_capacity);
        }
        
        public void addFilter(pFilter p_filter)
        {
            if (m_filters == null)
            {
                m_filters = new ArrayList<>(1);
            }
            m_filters.add(p_filter);
        }
        
        @Override
        public boolean accept(Object p_object)
        {
            if (m_filters != null)
            {
                for (pFilter i_filter : m_filters)
                {
                    if (!i_filter.accept(p_object))
                    {
                        return false;
                    }
                }
            }
            
            return true;
        }
    }
    public static class pNotFilter extends pDefaultFilter
    {
        private pFilter m_filter;
        
        /**
         * p_filter must be non-null, because accept calls it without a check.
         */
        public pNotFilter(pFilter p_filter)
        {
            super(null);
            
            m_filter = p_filter;
        }
        
        @Override
        public boolean accept(Object p_object)
        {
            return !m_filter.accept(p_object);
        }
    }
    
    private pHasID	m_model_hasID;
    
    public pDefaultFilter(pHasID p_model)
    {
        m_model_hasID		= p_model;
    }
    
    @Override
    public boolean accept(Object p_object)
    {
        if (p_object instanceof pHasID)
        {
            // Calls equals on the candidate's ID, so a candidate whose getID returns null throws;
            // objects that are not pHasID are rejected.
            return ((pHasID)p_object).getID().equals(m_model_hasID.getID());
        }
        return false;
    }
}
