/*
 * Turns a simple class name into a fully qualified one using a list of import strings, in the
 * manner of Java imports. Imports are tried in the order added, and the first candidate name that
 * pReflect can load is returned. Names containing a dot, and any name when no import was ever
 * added, come back unchanged.
 */
package tv.selridor.ptools.util;

import java.util.ArrayList;

import tv.selridor.ptools.trace.pStaticTraceImpl;

public class pJavaClassResolver
{
    public static final String TRACE_PREFIX = "ClassResolver";

    private ArrayList<String> m_imports;

    public void addImport(String p_import)
    {
        if (p_import == null)
        {
            return;
        }

        if (m_imports == null)
        {
            m_imports = new ArrayList<String>(1);
        }

        m_imports.add(p_import);
    }

    public void removeImport(String p_import)
    {
        if (p_import == null)
        {
            return;
        }

        if (m_imports != null)
        {
            m_imports.remove(p_import);
        }
    }

    public String resolve(String p_name)
    {
        if (m_imports == null || p_name.indexOf('.') >= 0)
        {
            // No imports defined, or the name is already qualified
            return p_name;
        }

        for(int i=0;i<m_imports.size();i++)
        {
            String i_import = m_imports.get(i);
            int i_pos = i_import.lastIndexOf('.');

            // Both a wildcard import and a single-type import ending in the name produce package
            // plus name: for "java.util.*" or "java.util.List", resolving "List" tries
            // java.util.List.
            if (i_import.endsWith(".*") || i_import.substring(i_pos+1).equals(p_name))
            {
                String i_className = i_import.substring(0,i_pos)+"."+p_name;

                try
                {
                    pReflect.loadClass(i_className);
                    return i_className;
                }
                catch(ClassNotFoundException ex)
                {
                    if (pStaticTraceImpl.isErrorEnabled())
                    {
                        pStaticTraceImpl.error(TRACE_PREFIX,"Cannot find class: ",i_className);
                    }
                }
            }
        }

        return p_name;
    }
}
